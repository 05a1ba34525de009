/*
 * Checks CommonUtils helpers against Robolectric's shadows: toasts, the soft keyboard, started
 * intents, screen metrics and reading a picked contact. The qualifiers fix a 320×480 dp screen at
 * hdpi, a density of 1.5, so the expected sizes are 480 by 720 px and 10 dp becomes 15 px.
 * PickedPhone answers every query with a fixed name and the raw number taken from the uri's last
 * path segment. Each case therefore picks the raw number and checks how getPeoplePhoneDetail
 * cleans it.
 */
package com.renbezo.udpapplication.util

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h480dp-hdpi")
class CommonUtilsTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own activity; a plain
     * Activity is enough for these helpers.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** A contacts picker's answer: one row, the name and the number that the uri's last segment gives. */
    class PickedPhone : ContentProvider() {
        override fun onCreate() = true
        // addRow supplies two values, so MatrixCursor throws unless the projection lists exactly
        // two columns; the name comes first, then the number.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply { addRow(arrayOf("张三", uri.lastPathSegment)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private fun picked(number: String): ArrayList<String?> {
        // Registers the provider under the authority "picked". appendPath encodes the number as a
        // single segment, spaces and plus sign included, and lastPathSegment decodes it back.
        Robolectric.setupContentProvider(PickedPhone::class.java, "picked")
        return CommonUtils.getPeoplePhoneDetail(activity, Uri.parse("content://picked").buildUpon().appendPath(number).build())
    }

    @Test
    fun callsReachTheSystem() {
        assertEquals("1.0", CommonUtils.getVersionName(activity))

        CommonUtils.toastSomething(activity, "已保存")
        val toast = ShadowToast.getLatestToast()
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        CommonUtils.toastSomething(activity, "")
        // An empty message cancels the previous toast.
        assertTrue(shadowOf(toast).isCancelled)

        val edit = EditText(activity)
        activity.setContentView(edit)
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is shown first so that the hide call has an effect to check.
        imm.showSoftInput(edit, 0)
        CommonUtils.hideJianPanInputKey(edit)
        assertFalse(shadowOf(imm).isSoftInputVisible)

        CommonUtils.goDownloadWithUrl(activity, "http://127.0.0.1/app")
        assertEquals(Uri.parse("http://127.0.0.1/app"), shadowOf(activity).nextStartedActivity.data)

        CommonUtils.gotoDownloadAppFromGoogle(activity)
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse("market://details?id=com.renbezo.udpapplication"), store.data)
        // The store intent targets the package com.android.vending.
        assertEquals("com.android.vending", store.`package`)

        CommonUtils.goSelectPeople(activity, 7)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(7, pick.requestCode)
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals("vnd.android.cursor.dir/phone_v2", pick.intent.type)
        // The spaces in "138 0013 8000" are removed.
        assertEquals(listOf("张三", "13800138000"), picked("138 0013 8000"))

        assertEquals(480, CommonUtils.getScreenWidth(activity))
        assertEquals(720, CommonUtils.getScreenHeight(activity))
        assertEquals(15, CommonUtils.dpToPx(10f))
    }

    @Test
    fun phoneNumbersAreCleaned() {
        // A leading "+1" loses its plus sign while "+86" keeps it; spaces and hyphens are removed
        // in both cases.
        assertEquals(listOf("张三", "1234567"), picked("+1 234-567"))
        assertEquals(listOf("张三", "+8613800138000"), picked("+86 138-0013-8000"))
        // A null uri gives an empty list rather than an exception.
        assertEquals(emptyList<String>(), CommonUtils.getPeoplePhoneDetail(activity, null))
    }
}
