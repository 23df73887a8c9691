// Stand-in for the host's PDF renderer: android.graphics.pdf.PdfDocument has no native backend under
// Robolectric. Registered for every run in robolectric.properties, this shadow lets startPage,
// finishPage, writeTo and close run, and writes out the text drawn on each page, one line per call.
package stubs

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<List<String>>()
    private var current: TextCanvas? = null
    private var closed = false

    class TextCanvas : Canvas() {
        val lines = mutableListOf<String>()
        /**
         * Only records the string: the position and the paint are ignored and nothing is drawn,
         * whereas Canvas.drawText renders the text.
         */
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            lines += text
        }
    }

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed && current == null) { "cannot start a page now" }
        val canvas = TextCanvas().also { current = it }
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo)
        )
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        check(page.canvas === current) { "not the current page" }
        pages += current!!.lines
        current = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        check(!closed && current == null) { "cannot write now" }
        val text = StringBuilder()
        pages.forEachIndexed { i, lines -> text.append("--- page ${i + 1}\n").append(lines.joinToString("\n", postfix = "\n")) }
        out.write(text.toString().toByteArray())
    }

    @Implementation
    fun close() {
        closed = true
    }
}
