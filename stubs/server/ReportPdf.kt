// Stand-in for the app's backend (stubs/server), written for this project: the app's real backend
// cannot be had. This file: the assessment report PDF (Apache PDFBox), made from a finished task's
// stored data. Chinese text uses an embedded TrueType CJK font when one is found (system property
// stub.pdfFont, or a usual Debian font path), else the standard non-embedded CJK font STSong-Light.
package stubserver

import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import javax.imageio.ImageIO
import org.apache.fontbox.ttf.TrueTypeCollection
import org.apache.fontbox.ttf.TrueTypeFont
import org.apache.pdfbox.cos.COSArray
import org.apache.pdfbox.cos.COSDictionary
import org.apache.pdfbox.cos.COSInteger
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.cos.COSString
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.common.PDStream
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory

private val FONT_PATHS = listOf(
    "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc",
    "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc",
    "/usr/share/fonts/truetype/droid/DroidSansFallbackFull.ttf",
    "/usr/share/fonts/truetype/arphic/uming.ttc",
    "/usr/share/fonts/truetype/arphic/ukai.ttc",
)

/** Encodes text for the page's font F1 and measures it. */
private class CjkFont(
    val dict: COSDictionary,
    val encode: (String) -> ByteArray,
    val width: (String, Float) -> Float,
    val closer: Closeable?,
    /** Embeds the subset of the glyphs used (text is written without PDPageContentStream, which would do it). */
    val beforeSave: () -> Unit = {},
)

private fun loadFont(doc: PDDocument): CjkFont {
    val path = (listOfNotNull(System.getProperty("stub.pdfFont")) + FONT_PATHS).firstOrNull { File(it).isFile }
    if (path != null) {
        var collection: TrueTypeCollection? = null
        val ttf: TrueTypeFont? = runCatching {
            if (path.endsWith(".ttc", true)) {
                collection = TrueTypeCollection(File(path))
                var first: TrueTypeFont? = null
                collection!!.processAllFonts { if (first == null) first = it }
                first
            } else {
                org.apache.fontbox.ttf.TTFParser().parse(org.apache.pdfbox.io.RandomAccessReadBufferedFile(File(path)))
            }
        }.getOrNull()
        if (ttf != null) {
            val font = PDType0Font.load(doc, ttf, true)
            val encode = { s: String ->
                val out = ByteArrayOutputStream()
                s.codePoints().forEach { cp ->
                    val bytes = runCatching { font.encode(String(Character.toChars(cp))) }.getOrNull() ?: font.encode("?")
                    font.addToSubset(cp)
                    out.write(bytes)
                }
                out.toByteArray()
            }
            val width = { s: String, size: Float ->
                s.codePoints().toArray().sumOf { cp ->
                    (runCatching { font.getStringWidth(String(Character.toChars(cp))) }.getOrNull() ?: 500f).toDouble()
                }.toFloat() / 1000f * size
            }
            return CjkFont(font.cosObject, encode, width, Closeable { collection?.close() ?: ttf.close() }) { font.subset() }
        }
    }
    // STSong-Light with the UCS-2 CMap: every character is its UTF-16 code unit.
    val descriptor = COSDictionary().apply {
        setName(COSName.TYPE, "FontDescriptor"); setName(COSName.FONT_NAME, "STSong-Light"); setInt(COSName.FLAGS, 6)
        setItem(COSName.FONT_BBOX, COSArray().apply { listOf(-25, -254, 1000, 880).forEach { add(COSInteger.get(it.toLong())) } })
        setInt(COSName.ITALIC_ANGLE, 0); setInt(COSName.ASCENT, 880); setInt(COSName.DESCENT, -120)
        setInt(COSName.CAP_HEIGHT, 880); setInt(COSName.STEM_V, 93)
    }
    val cid = COSDictionary().apply {
        setName(COSName.TYPE, "Font"); setName(COSName.SUBTYPE, "CIDFontType0"); setName(COSName.BASE_FONT, "STSong-Light")
        setItem(COSName.CIDSYSTEMINFO, COSDictionary().apply {
            setItem(COSName.REGISTRY, COSString("Adobe")); setItem(COSName.ORDERING, COSString("GB1")); setInt(COSName.SUPPLEMENT, 2)
        })
        setItem(COSName.FONT_DESC, descriptor)
        setInt(COSName.DW, 1000)
        // Latin letters and digits are half width.
        setItem(COSName.W, COSArray().apply { add(COSInteger.get(1)); add(COSInteger.get(95)); add(COSInteger.get(500)) })
    }
    val type0 = COSDictionary().apply {
        setName(COSName.TYPE, "Font"); setName(COSName.SUBTYPE, "Type0"); setName(COSName.BASE_FONT, "STSong-Light")
        setName(COSName.ENCODING, "UniGB-UCS2-H")
        setItem(COSName.DESCENDANT_FONTS, COSArray().apply { add(cid) })
    }
    return CjkFont(type0, { s -> s.toByteArray(Charsets.UTF_16BE) }, { s, size -> s.sumOf { if (it.code < 128) 500.0 else 1000.0 }.toFloat() / 1000f * size }, null)
}

/** Lays text, lines and images out on A4 pages, top to bottom. */
private class PdfWriter(val doc: PDDocument, val font: CjkFont) {
    val left = 50f
    val right = PDRectangle.A4.width - 50f
    var y = 0f
    private var content = StringBuilder()
    private var resources = PDResources()
    private var page: PDPage? = null

    init { newPage() }

    fun newPage() {
        finishPage()
        page = PDPage(PDRectangle.A4).also { doc.addPage(it) }
        resources = PDResources()
        resources.cosObject.setItem(COSName.FONT, COSDictionary().apply { setItem(COSName.getPDFName("F1"), font.dict) })
        page!!.resources = resources
        content = StringBuilder()
        y = PDRectangle.A4.height - 50f
    }

    fun finishPage() {
        val p = page ?: return
        val stream = PDStream(doc)
        stream.createOutputStream(COSName.FLATE_DECODE).use { it.write(content.toString().toByteArray(Charsets.ISO_8859_1)) }
        p.setContents(stream)
        page = null
    }

    fun need(height: Float) { if (y - height < 50f) newPage() }

    fun text(x: Float, size: Float, s: String, baseline: Float = y) {
        val hex = font.encode(s).joinToString("") { "%02X".format(it) }
        content.append("BT /F1 ${fmt(size)} Tf ${fmt(x)} ${fmt(baseline)} Td <$hex> Tj ET\n")
    }

    /** One paragraph, wrapped to the width after [x]. */
    fun para(s: String, size: Float = 11f, x: Float = left, gap: Float = 5f) {
        val lines = ArrayList<String>()
        var line = StringBuilder()
        s.forEach { c ->
            if (font.width(line.toString() + c, size) > right - x) { lines += line.toString(); line = StringBuilder() }
            line.append(c)
        }
        lines += line.toString()
        lines.forEach { need(size + gap); y -= size + gap; text(x, size, it) }
    }

    fun centered(s: String, size: Float) {
        need(size + 10f); y -= size + 10f
        text((PDRectangle.A4.width - font.width(s, size)) / 2f, size, s)
    }

    fun heading(s: String) { y -= 8f; para(s, 13f); rule() }

    fun rule() { y -= 4f; content.append("0.6 G 0.5 w ${fmt(left)} ${fmt(y)} m ${fmt(right)} ${fmt(y)} l S 0 G\n") }

    /** A row of label/value cells of equal width. */
    fun row(vararg cells: Pair<String, String>, size: Float = 11f) {
        need(size + 6f); y -= size + 6f
        val w = (right - left) / cells.size
        cells.forEachIndexed { i, (k, v) -> text(left + i * w, size, if (k.isEmpty()) v else "$k：$v") }
    }

    fun image(bytes: ByteArray?, x: Float, top: Float, w: Float, h: Float): Boolean {
        val img = runCatching { ImageIO.read(bytes!!.inputStream()) }.getOrNull() ?: return false
        val xobj = LosslessFactory.createFromImage(doc, img)
        val name = resources.add(xobj)
        val scale = minOf(w / img.width, h / img.height)
        val iw = img.width * scale; val ih = img.height * scale
        content.append("q ${fmt(iw)} 0 0 ${fmt(ih)} ${fmt(x)} ${fmt(top - ih)} cm /${name.name} Do Q\n")
        return true
    }

    private fun fmt(f: Float) = "%.2f".format(java.util.Locale.ROOT, f)
}

/** Builds the report of a finished task: elder, scores and level, items, diseases, times, signatures. */
internal fun StubServer.makeReportPdf(t: TaskRec): ByteArray {
    val e = elder(t)
    val s = summary(t)
    val report = t.report
    PDDocument().use { doc ->
        val font = loadFont(doc)
        try {
            val w = PdfWriter(doc, font)
            w.centered("老年人能力评估报告", 20f)
            w.y -= 6f
            w.row("评估编号" to t.evalCode, "评估完成时间" to (t.finishTime ?: "-"), size = 10f)

            w.heading("一、评估对象基本信息")
            w.row("姓名" to e["elderName"].orEmpty().ifBlank { "-" }, "性别" to e["gender"].orEmpty().ifBlank { "-" }, "年龄" to (e["age"] ?: "-"))
            w.row("身份证号码" to e["idCardNumber"].orEmpty().ifBlank { "-" }, "联系电话" to e["phone"].orEmpty().ifBlank { "-" })
            w.para("居住地址：" + address(e).ifBlank { "-" })
            w.row("评估机构" to store.deptName(t.orgId).ifBlank { "-" }, "评估原因" to t.reasonName.ifBlank { "-" })
            w.row("主评估员" to (store.user(t.assessorId)?.nickName ?: "-"), "副评估员" to (store.user(t.assessorIdDeputy)?.nickName ?: "-"))
            w.para("评估地点：" + report?.str("address").orEmpty().ifBlank { "-" })

            w.heading("二、老年人能力评估结果")
            listOf("6", "7", "8", "9").forEach { titleId ->
                val section = store.sections.getValue(titleId)
                val max = section.items.sumOf { q -> section.options(q).maxOfOrNull { it.third } ?: 0 }
                w.row("" to section.name.removeSuffix("评估表"), "得分" to "${s.scores[titleId]?.toString() ?: "-"} / $max")
            }
            w.row("" to "老年人能力总得分", "得分" to "${s.total?.toString() ?: "-"} / 90")
            w.para("老年人能力等级：" + s.level.ifBlank { "-" }, 13f)
            s.reasons.forEach { w.para("等级变更依据：$it", 10f) }

            w.heading("三、评估明细")
            listOf("6", "7", "8", "9").forEach { titleId ->
                w.para(store.sections.getValue(titleId).name, 12f)
                s.items[titleId].orEmpty().forEachIndexed { i, item ->
                    w.para("${i + 1}. ${item["title"]}：${item["value"]}（${item["score"]}分）", 9.5f, w.left + 12f, 4f)
                }
            }

            val diseaseQ = store.sections["4"]?.items?.firstOrNull { it.mappingKey == "diseases" }
            val diseases = diseaseQ?.let { q ->
                val answer = t.base["4"]?.get(q.id)
                val ids = answer?.str("content")?.split(",").orEmpty()
                val names = store.sections.getValue("4").options(q).filter { it.first in ids }.map { it.second }
                (names + listOfNotNull(answer?.str("value")?.takeIf { it.isNotBlank() })) to answer?.getAsJsonArray("taskMedicineList")
            }
            if (diseases != null && (diseases.first.isNotEmpty() || (diseases.second?.size() ?: 0) > 0)) {
                w.heading("四、疾病诊断和用药情况")
                w.para("疾病诊断：" + diseases.first.joinToString("、").ifBlank { "无" })
                diseases.second?.forEach { d ->
                    val o = d.asJsonObject
                    w.para("用药：${o.str("medicineName").orEmpty()}  ${o.str("medicineMethod").orEmpty()}  ${o.str("medicineDosage").orEmpty()}  ${o.str("medicineFrequency").orEmpty()}", 10f)
                }
            }

            val times = report?.getAsJsonArray("timeList")
            if (times != null && times.size() > 0) {
                w.heading("五、评估用时")
                times.forEach { item ->
                    val o = item.asJsonObject
                    val name = store.sections[o.str("moduleId")]?.name ?: "评估报告"
                    w.para("$name：${o.str("startTime").orEmpty()} 至 ${o.str("endTime").orEmpty()}", 10f)
                }
            }

            w.heading("六、签名")
            w.need(90f)
            val top = w.y - 18f
            val cellW = (w.right - w.left) / 3
            listOf("assessorSign" to "主评估员", "assessorDeputySign" to "副评估员", "informantSign" to "信息提供者").forEachIndexed { i, (key, who) ->
                val x = w.left + i * cellW
                w.text(x, 11f, "$who：", top + 4f)
                val url = report?.str(key).orEmpty().let { raw -> signatureUrl(raw) }
                if (!w.image(url?.let { fileByUrl(it)?.bytes }, x, top - 4f, cellW - 20f, 60f)) w.text(x, 10f, if (url.isNullOrEmpty()) "（未签名）" else "（已签名）", top - 20f)
            }
            w.y = top - 70f
            w.finishPage()
            font.beforeSave()
            val out = ByteArrayOutputStream()
            doc.save(out)
            return out.toByteArray()
        } finally {
            font.closer?.close()
        }
    }
}

/** A signature field holds the upload's URL, or the upload answer's JSON with data.url / url. */
private fun signatureUrl(raw: String): String? {
    if (raw.isBlank()) return null
    if (!raw.trim().startsWith("{")) return raw
    val o = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull() ?: return null
    return o.getAsJsonObject("data")?.str("url") ?: o.str("url")
}
