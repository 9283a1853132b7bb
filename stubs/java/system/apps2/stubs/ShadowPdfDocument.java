/*
 * Shadows Android's PdfDocument under Robolectric by recording each page's drawn text and
 * rendering it with PDFBox on writeTo.
 */
package system.apps2.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import dalvik.system.CloseGuard;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the host's PdfDocument renderer, which has no native part under Robolectric (named
 * in robolectric.properties). Each page's canvas keeps the text drawn on it, and writeTo writes a
 * plain PDF of those text lines through PDFBox; bitmaps are not drawn.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

	@RealObject
	private PdfDocument realDocument;

	private final List<TextCanvas> pages = new ArrayList<>();

	@Implementation
	protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
		TextCanvas canvas = new TextCanvas(pageInfo.getPageWidth(), pageInfo.getPageHeight());
		pages.add(canvas);
		return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
				ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
	}

	@Implementation
	protected void finishPage(PdfDocument.Page page) {
	}

	@Implementation
	protected void writeTo(OutputStream out) throws IOException {
		try (PDDocument pdf = new PDDocument()) {
			PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			for (TextCanvas canvas : pages) {
				PDPage page = new PDPage(new PDRectangle(canvas.width, canvas.height));
				pdf.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
					for (DrawnText line : canvas.lines) {
						float width = font.getStringWidth(line.text) / 1000 * line.size;
						float x = line.align == Paint.Align.CENTER ? line.x - width / 2 : line.align == Paint.Align.RIGHT ? line.x - width : line.x;
						content.beginText();
						content.setFont(font, line.size);
						content.newLineAtOffset(x, canvas.height - line.y);
						content.showText(line.text);
						content.endText();
					}
				}
			}
			pdf.save(out);
		}
	}

	@Implementation
	protected void close() {
		CloseGuard closeGuard = ReflectionHelpers.getField(realDocument, "mCloseGuard");
		closeGuard.close();
	}

	private static class DrawnText {
		String text;
		float x, y, size;
		Paint.Align align;
	}

	private static class TextCanvas extends Canvas {
		final int width, height;
		final List<DrawnText> lines = new ArrayList<>();

		TextCanvas(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public int getWidth() {
			return width;
		}

		@Override
		public int getHeight() {
			return height;
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			DrawnText line = new DrawnText();
			line.text = text.toString();
			line.x = x;
			line.y = y;
			line.size = paint.getTextSize();
			line.align = paint.getTextAlign();
			lines.add(line);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
		}
	}
}
