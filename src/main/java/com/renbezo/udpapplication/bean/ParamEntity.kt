/*
 * Holds one message frame as mutable byte fields plus two address arrays, with defaults for all
 * fields except the addresses and msg. equals and hashCode are overridden so that srcAdd and
 * dstAdd compare by content, which lets equal frames work as set members or map keys.
 */
package com.renbezo.udpapplication.bean

data class ParamEntity(
    var head: Byte = 0x7f.toByte(),
    var proc: Byte = 0,
    var len: Byte = 19,
    var srcType: Byte = 32,
    var srcAdd: ByteArray = byteArrayOf(),
    var dstType: Byte = 0,
    var dstAdd: ByteArray = byteArrayOf(),
    var group: Byte = 2,
    var svr: Byte = 3,
    var cmd: Byte = 1,
    var sn: Byte = 3,
    var msgLen: Byte = 1,
    var msg: Byte? = null
) {
    // 数组按内容比较
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ParamEntity

        if (head != other.head) return false
        if (proc != other.proc) return false
        if (len != other.len) return false
        if (srcType != other.srcType) return false
        // contentEquals treats two separately built arrays with the same bytes as equal; the
        // generated data-class equals would compare array references.
        if (!srcAdd.contentEquals(other.srcAdd)) return false
        if (dstType != other.dstType) return false
        if (!dstAdd.contentEquals(other.dstAdd)) return false
        if (group != other.group) return false
        if (svr != other.svr) return false
        if (cmd != other.cmd) return false
        if (sn != other.sn) return false
        if (msgLen != other.msgLen) return false
        if (msg != other.msg) return false

        return true
    }

    // 每一步都截断为Byte
    override fun hashCode(): Int {
        // The running value is cut back to a Byte after every step, so the hash is always in
        // -128..127. For example, head 127 gives 31*127+0 = 3937, which becomes 97 after proc. A
        // null msg hashes like msg 0.
        var result: Byte = head
        result = (31 * result + proc).toByte()
        result = (31 * result + len).toByte()
        result = (31 * result + srcType).toByte()
        result = (31 * result + srcAdd.contentHashCode()).toByte()
        result = (31 * result + dstType).toByte()
        result = (31 * result + dstAdd.contentHashCode()).toByte()
        result = (31 * result + group).toByte()
        result = (31 * result + svr).toByte()
        result = (31 * result + cmd).toByte()
        result = (31 * result + sn).toByte()
        result = (31 * result + msgLen).toByte()
        result = (31 * result + (msg?.toInt() ?: 0)).toByte()
        return result.toInt()
    }
}
