/*
 * Builds a one-page PDF receipt for a stored transaction and writes it to a fixed file under
 * external storage. createReceiptPDF turns null supplier fields into empty strings and picks a
 * card label. It then draws an optional logo, a centred heading, and label/value pairs that meet
 * at the page's vertical centre line. Each call writes to the same pdf/Customer_Receipt.pdf path,
 * replacing the previous receipt. Any exception while drawing or writing is caught and the method
 * returns null, so callers must check the result.
 */
package system.apps2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import system.apps2data.TransactionHistory;

public class ReceiptCreator {

	public static File createReceiptPDF(Context context, TransactionHistory transactionHistory, boolean isReceiptDuplicated) {

		File returnPDF = null;

		// create a new document
		PdfDocument document = new PdfDocument();

		Paint paintPDF = new Paint();

		// Three text paints are used: underlined centred headings, right-aligned labels that end
		// at the centre line, and left-aligned values that start just after it.
		Paint paintPDFText = new Paint();
		paintPDFText.setTextAlign(Paint.Align.CENTER);
		paintPDFText.setUnderlineText(true);
		paintPDFText.setTextSize(12);

		Paint paintPDFTitle = new Paint();
		paintPDFTitle.setTextSize(10);
		paintPDFTitle.setTextAlign(Paint.Align.RIGHT);

		Paint paintPDFSubTitle = new Paint();
		paintPDFSubTitle.setTextSize(10);
		paintPDFSubTitle.setTextAlign(Paint.Align.LEFT);

		// A null logo path is turned into a string because new File would throw on null.
		String strSupplierLogo = (transactionHistory.getPathToSupplierLogo() == null) ? "" : transactionHistory.getPathToSupplierLogo();
		
		String cardType = "Card";
		
		// A null or empty card type keeps "Card". "DebitCard" in any case gives "Debit Card", and
		// any other non-empty value gives "Credit Card".
		if(transactionHistory.getCardType() != null && 
				transactionHistory.getCardType().length() > 0) {
			cardType =  (transactionHistory.getCardType().equalsIgnoreCase("DebitCard")) ? "Debit Card" : "Credit Card"; 
		}
		
		String strSupplierName = (transactionHistory.getSupplierName() == null) ? "" : transactionHistory.getSupplierName();
		String strSupplierContactNum = (transactionHistory.getSupplierContactNum() == null) ? "" : transactionHistory.getSupplierContactNum();
		String strSupplierContactName = (transactionHistory.getSupplierContactName() == null) ? "" : transactionHistory.getSupplierContactName();
		String strSupplierEmail = (transactionHistory.getSupplierEmailAddr() == null) ? "" : transactionHistory.getSupplierEmailAddr();

		try {

			// create a page description
			PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(612, 792, 1).create();

			// start a page
			PdfDocument.Page page = document.startPage(pageInfo);

			Canvas canvasPDF = page.getCanvas();

			if(new File(strSupplierLogo).exists()) {

					// The logo is stretched to 100 by 100 whatever its aspect ratio, and centred
					// across the page: its left edge is at (612-100)/2 = 256 and its top at y =
					// 40.
					canvasPDF.drawBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(strSupplierLogo), 100, 100, false), (canvasPDF.getWidth()-100)/2.0f, 40, paintPDF);			
			} 

			// On a 612-wide page this is x = 306. Labels end there, and values start at 310.
			float canvasCenterAxisOfSymmetry = pageInfo.getPageWidth()/2.0f;	

			// if set to true, will create a Duplicated pdf Receipt
			canvasPDF.drawText((!isReceiptDuplicated) ? String.format("%s Payment Receipt", cardType) : String.format("Duplicate %s Payment Receipt", cardType), canvasCenterAxisOfSymmetry, 180, paintPDFText);
			canvasPDF.drawText("Supplier Name: ", canvasCenterAxisOfSymmetry, 220, paintPDFTitle);
			canvasPDF.drawText(strSupplierName, canvasCenterAxisOfSymmetry+4, 220, paintPDFSubTitle);

			canvasPDF.drawText("Supplier Telephone No: ", canvasCenterAxisOfSymmetry, 250, paintPDFTitle);
			canvasPDF.drawText(strSupplierContactNum, canvasCenterAxisOfSymmetry+4, 250, paintPDFSubTitle);

			canvasPDF.drawText("Contact Name: ", canvasCenterAxisOfSymmetry, 280, paintPDFTitle);
			canvasPDF.drawText(strSupplierContactName, canvasCenterAxisOfSymmetry+4, 280, paintPDFSubTitle);

			canvasPDF.drawText("Supplier Email Address: ", canvasCenterAxisOfSymmetry, 310, paintPDFTitle);
			canvasPDF.drawText(strSupplierEmail, canvasCenterAxisOfSymmetry+4, 310, paintPDFSubTitle);

			canvasPDF.drawText("Payment Details", canvasCenterAxisOfSymmetry, 380, paintPDFText);

			canvasPDF.drawText("Transaction Amount: ", canvasCenterAxisOfSymmetry, 420, paintPDFTitle);
			// Unlike the supplier fields, these transaction values are drawn as they are. A null
			// value makes drawText throw, and the outer catch then turns that into a null result.
			canvasPDF.drawText(transactionHistory.getAmount(), canvasCenterAxisOfSymmetry+4, 420, paintPDFSubTitle);

			canvasPDF.drawText("Transaction Date/Time: ", canvasCenterAxisOfSymmetry, 450, paintPDFTitle);
			canvasPDF.drawText(transactionHistory.getTransactionDateTime(), canvasCenterAxisOfSymmetry+4, 450, paintPDFSubTitle);

			canvasPDF.drawText("Card Number: ", canvasCenterAxisOfSymmetry, 480, paintPDFTitle);
			canvasPDF.drawText(transactionHistory.getPartialCardNum(), canvasCenterAxisOfSymmetry+4, 480, paintPDFSubTitle);

			canvasPDF.drawText("Bank Authorisation Code: ", canvasCenterAxisOfSymmetry, 510, paintPDFTitle);
			canvasPDF.drawText(transactionHistory.getAuthCode(), canvasCenterAxisOfSymmetry+4, 510, paintPDFSubTitle);

			canvasPDF.drawText("Supplier Transaction Ref: ", canvasCenterAxisOfSymmetry, 540, paintPDFTitle);
			canvasPDF.drawText(transactionHistory.getMPOSId(), canvasCenterAxisOfSymmetry+4, 540, paintPDFSubTitle);

			canvasPDF.drawText("Customer Transaction Ref No: ", canvasCenterAxisOfSymmetry, 570, paintPDFTitle);
			canvasPDF.drawText(transactionHistory.getReferenceText(), canvasCenterAxisOfSymmetry+4, 570, paintPDFSubTitle);

			// finish the page
			document.finishPage(page);

			// make a path 
			String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath();
			// The file sits in a pdf folder at the root of external storage, and the folder is
			// created if it does not exist.
			String PDF_PATH = SDCARD_PATH + "/pdf/";

			// Create a path where we will place our PDF
			if(!new File(PDF_PATH).exists()) new File(PDF_PATH).mkdirs();

			// try-with-resources closes the stream even if writeTo throws.
			try (FileOutputStream pdfStream = new FileOutputStream(PDF_PATH + "Customer_Receipt.pdf")) {
				document.writeTo(pdfStream);
			}

			// close the document
			document.close();

			// Set only after the write succeeds, so a non-null result always refers to the file
			// just written.
			returnPDF = new File(PDF_PATH + "Customer_Receipt.pdf");

		} catch (Exception e) {

		}

		// Still null if any step above threw.
		return returnPDF;
	}
}
