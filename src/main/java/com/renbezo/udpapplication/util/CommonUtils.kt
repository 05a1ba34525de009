/*
 * Groups Android helpers for the keyboard, toasts, the app version, opening store or web pages,
 * picking a contact's phone number and screen metrics. The only shared state is the last Toast,
 * which toastSomething replaces on each call. Contact picking takes two steps: goSelectPeople
 * starts the picker with a request code, and the Uri that comes back to the activity is passed to
 * getPeoplePhoneDetail. gotoDownloadAppFromGoogle takes its store id from getCurrAppAddress, which
 * calls getCurrentRunningProcessName.
 */
package com.renbezo.udpapplication.util

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.database.Cursor
import android.net.Uri
import android.os.Process
import android.provider.ContactsContract
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

object CommonUtils {

    private var somethingToast: Toast? = null

    /**
     * Returns the result of hideSoftInputFromWindow for the window that holds editText, with no
     * flags.
     */
    fun hideJianPanInputKey(editText: EditText): Boolean {
        val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager
        return imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    /**
     * @see 通用的Toast方法
     */
    fun toastSomething(context: Context, content: String) {
        // The earlier toast is cancelled first, so repeated calls replace the message instead of
        // queueing it. Empty content only cancels and shows nothing.
        if (null != this.somethingToast) {
            this.somethingToast!!.cancel()
            this.somethingToast = null
        }
        if (content.isNotEmpty()) {
            this.somethingToast = Toast.makeText(context, content, Toast.LENGTH_LONG)
            this.somethingToast?.show()
        }
    }

    /**
     * @see 得到程序的版本号 versionName
     */
    fun getVersionName(mContext: Context): String {
        val versionManager = mContext.packageManager
        val versionInfo = versionManager.getPackageInfo(mContext.packageName, 0)
        //versionName的获取方式
        return versionInfo.versionName
    }

    /**
     * @see 跳转到指定的下载页面
     */
    fun goDownloadWithUrl(context: Context, goDlUrl: String?) {
        // Any exception, such as no app being able to open the URI, is caught, and nothing is
        // shown or logged.
        try {
            val goDlIntent = Intent()
            // 告诉系统用浏览器打开指定的网页
            goDlIntent.action = "android.intent.action.VIEW"
            val needUrlParse = Uri.parse(goDlUrl)
            goDlIntent.data = needUrlParse
            context.startActivity(goDlIntent)
        } catch (e: Exception) {
            e.fillInStackTrace()
        }

    }

    fun gotoDownloadAppFromGoogle(gooContext: Context) {
        val packName = "com.android.vending"
        val googlePlayUrl = "https://play.google.com/store/apps/details?id="
        try {
            // The id is the current process name; getCurrAppAddress yields an empty string rather
            // than null when no process matches.
            val getAddressString = getCurrAppAddress(gooContext)
            if (getAddressString != null) {
                val urlParse = Uri.parse("market://details?id=" + getAddressString)
                val googleIntent = Intent(Intent.ACTION_VIEW, urlParse)
                // setPackage limits the intent to the store app, so the catch below runs when that
                // app cannot take it.
                googleIntent.setPackage(packName)
                googleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                gooContext.startActivity(googleIntent)
            }
        } catch (e: Exception) {
            e.localizedMessage
            // Runs when launching the store app fails, for example when it is not installed. The
            // same id goes into a web URL; when nothing opens that either, the call does nothing.
            val lastAddress = Uri.parse(googlePlayUrl + getCurrAppAddress(gooContext))
            val goGoogleIntent = Intent(Intent.ACTION_VIEW, lastAddress)
            goGoogleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                gooContext.startActivity(goGoogleIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    fun getCurrAppAddress(pidContext: Context): String? {
        val proMyPid = Process.myPid()
        val actMan = pidContext
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return getCurrentRunningProcessName(proMyPid, actMan)
    }

    /**
     * Scans the running processes for the given pid and returns its processName. It returns an
     * empty string both when the list is null and when no entry matches.
     */
    fun getCurrentRunningProcessName(pid: Int,
                                     actMan: ActivityManager): String {
        val runningAppPro = actMan
                .runningAppProcesses
        if (runningAppPro != null) {
            for (currRunning in runningAppPro) {
                if (currRunning.pid == pid) {
                    return currRunning.processName
                }
            }
        }
        return ""
    }

    /**
     * @param selectAct
     * 启动getActivity
     * @see 去系统的联系人界面选择返回信息
     */
    fun goSelectPeople(selectAct: Activity, selectCode: Int) {
        try {
            val selectintent = Intent()
            // PICK with the phone_v2 directory type opens the phone-number picker. Its result
            // comes back to selectAct's onActivityResult under selectCode.
            val pickAction = "android.intent.action.PICK"
            val defaultCategory = "android.intent.category.DEFAULT"
            val phoneV2Type = "vnd.android.cursor.dir/phone_v2"
            selectintent.action = pickAction
            selectintent.addCategory(defaultCategory)
            selectintent.type = phoneV2Type//主要是这行代码
            selectAct.startActivityForResult(selectintent, selectCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * @see 根据（联系人Activity）返回的数据获取联系人的名字和电话号码详情
     */
    fun getPeoplePhoneDetail(peopleContext: Activity, selectUri: Uri?): ArrayList<String?> {
        // The list is either empty or holds exactly two items, name then number, because both are
        // added together at the end.
        val jiexiArray = ArrayList<String?>(2)
        try {
            val contentRes = peopleContext.contentResolver
            var namePhoneCursor: Cursor? = null
            var nameValueString: String? = null
            var phoneValueString: String? = null
            // 定义关于名字和号码的数组
            val nameAndDataArray = arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER)
            // 获取包含联系人的ContactContract
            if (selectUri != null) {
                namePhoneCursor = contentRes.query(selectUri, nameAndDataArray, null, null, null)
            }
            // When the cursor has several rows, each pass overwrites the values, so the last row
            // wins.
            while (namePhoneCursor != null && namePhoneCursor.moveToNext()) {
                // 获取指定电话名字的列
                nameValueString = namePhoneCursor.getString(namePhoneCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                // 获取指定电话的号码
                phoneValueString = namePhoneCursor.getString(namePhoneCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
            }
            // When selectUri is null or the query returns null, this throws, and the catch returns
            // the still-empty list.
            namePhoneCursor!!.close()
            // Spaces and dashes are stripped first. For example, "+1 234-567" becomes "+1234567"
            // (8 chars), and since that is under 10 the plus is removed, giving "1234567". A plus
            // is kept once the number reaches 10 or more chars.
            if (phoneValueString != null && phoneValueString.length != 0) {
                // 去掉用空格隔开的电话号码
                if (phoneValueString.contains(" ")) {
                    phoneValueString = phoneValueString.replace(" ", "")
                }
                // 去掉用-分隔的电话号码
                if (phoneValueString.contains("-")) {
                    phoneValueString = phoneValueString.replace("-", "")
                }
                if (phoneValueString.length < 10) {
                    // 号码不足10位时去掉其中的+
                    if (phoneValueString.contains("+")) {
                        phoneValueString = phoneValueString.replace("+", "")
                    }
                }
                jiexiArray.add(nameValueString)
                jiexiArray.add(phoneValueString)
            }
            return jiexiArray
        } catch (e: Exception) {
            e.printStackTrace()
            return jiexiArray
        }

    }

    /**
     * @param context
     * @return 获取屏幕宽度的像素
     */
    fun getScreenWidth(context: Context): Int {
        // Measured from the given context's resources, so the value follows that context's current
        // display metrics.
        val displayMetrics = context.resources.displayMetrics
        return displayMetrics.widthPixels
    }

    /**
     * @param context
     * @return 获取屏幕高度的像素
     */
    fun getScreenHeight(context: Context): Int {
        val displayMetrics = context.resources.displayMetrics
        return displayMetrics.heightPixels
    }


    /**
     * @see 根据屏幕密度把dp换算成px
     */
    fun dpToPx(dpValue: Float): Int {
        // Uses the system density rather than a context's. Adding 0.5 before toInt rounds positive
        // values to the nearest pixel; for example, 10dp at density 2.75 gives 27.5 + 0.5 = 28.
        val scale = Resources.getSystem().displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }
}
