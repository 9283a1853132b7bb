/*
 * Keeps transaction records in one SQLite table and reads them back as TransactionHistory objects.
 * The SQLiteOpenHelper base calls onCreate to build the table the first time the database is
 * opened, and calls onUpgrade when it opens a file with an older version number. Before each
 * insert, insertTransactionRecord counts the rows and, once the cap is reached, deletes the row
 * with the lowest id. getTransactionHistoryInformation returns every row in the order SQLite gives
 * them. Column names are written as literals in each method, so a rename must be made in all of
 * them.
 */
package system.apps2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import system.apps2data.TransactionHistory;

public class HistoryRecordsHandle extends SQLiteOpenHelper {

	static final String dbName = "HistoryInfo.db";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade for databases created under a lower
	 * version.
	 */
	static final int DATABASE_VERSION = 2;
	/**
	 * The row count at which each new insert first removes the row with the lowest id.
	 */
	private int MAX_NO_OF_RECORDS = 25;

	public HistoryRecordsHandle(Context context) {
		super(context, dbName, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Because id is an INTEGER PRIMARY KEY it acts as SQLite's rowid. When an insert leaves it
		// out, SQLite normally assigns one more than the current largest id, which is why MIN(id)
		// in the insert method finds the oldest row.
		String QUERY = "CREATE TABLE "
				+ "TransactionHistory"
				+ "( "
				+ "id" + " INTEGER PRIMARY KEY, "
				+ "transactionStatus" + " TEXT, "
				+ "cardType" + " TEXT, "
				+ "amount" + " TEXT, "
				+ "transactionDateTime" + " TEXT, "
				+ "authCode" + " TEXT, "
				+ "MPOSId" + " TEXT, "
				+ "referenceText" + " TEXT, "
				+ "partialCardNum" + " TEXT, "
				+ "serverResponse" + " TEXT, "
				+ "supName" + " TEXT, " 
				+ "supContactNo" + " TEXT, "
				+ "supContactName" + " TEXT, "
				+ "supEmail" + " TEXT, "
				+ "pathSupLogo" + " TEXT)"; 

		db.execSQL(QUERY);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// A version-1 database gains the partialCardNum column at the end of the table. onCreate
		// already includes that column for new databases.
		if (oldVersion == 1) {

			// Add new column to the transaction history table 
			String ALTER_TBL = "ALTER TABLE "
					+ "TransactionHistory"
					+ " ADD "
					+ "partialCardNum"
					+ " TEXT"; 

			db.execSQL(ALTER_TBL);

		}
	}
	
	public void insertTransactionRecord(TransactionHistory transactionHistory) {

		SQLiteDatabase database = this.getWritableDatabase();

		// The count is read before deciding whether a row must be removed to stay within the cap.
		String strSql = "SELECT COUNT(*) FROM " 
				+ "TransactionHistory";

		Cursor cursor = database.rawQuery(strSql, null);                
		cursor.moveToFirst();

		// maximum number of records reached, drop the oldest one
		if(cursor.getInt(0) >= MAX_NO_OF_RECORDS) {

			strSql = "DELETE FROM " 
					+ "TransactionHistory"
					+ " WHERE "
					+ "id" + "=(SELECT MIN("+"id"+")"+" FROM "+"TransactionHistory"+")";
			
			database.execSQL(strSql);
		}

		// New transaction history information
		ContentValues contentValues = new ContentValues();
		contentValues.put("transactionStatus", transactionHistory.getTransactionStatus());
		contentValues.put("cardType", transactionHistory.getCardType());
		contentValues.put("amount", transactionHistory.getAmount());
		contentValues.put("transactionDateTime", transactionHistory.getTransactionDateTime());
		contentValues.put("authCode", transactionHistory.getAuthCode());
		contentValues.put("MPOSId", transactionHistory.getMPOSId());
		contentValues.put("referenceText", transactionHistory.getReferenceText());
		contentValues.put("partialCardNum", transactionHistory.getPartialCardNum());
		contentValues.put("serverResponse", transactionHistory.getServerResponse());
		contentValues.put("supName", transactionHistory.getSupplierName());
		contentValues.put("supContactNo", transactionHistory.getSupplierContactNum());
		contentValues.put("supContactName", transactionHistory.getSupplierContactName());
		contentValues.put("supEmail", transactionHistory.getSupplierEmailAddr());
		contentValues.put("pathSupLogo", transactionHistory.getPathToSupplierLogo());

		// id is left out so SQLite assigns it. The "id" argument is the nullColumnHack, which only
		// matters for an empty ContentValues; that cannot happen here because fourteen keys are
		// always put.
		database.insert("TransactionHistory", "id", contentValues);
		cursor.close();
		database.close();
	}

	public ArrayList<TransactionHistory> getTransactionHistoryInformation() {

		ArrayList<TransactionHistory> transactionHistoryLists = new ArrayList<TransactionHistory>();

		SQLiteDatabase database = this.getReadableDatabase();
        // The query has no ORDER BY, so the list follows SQLite's scan order rather than any
        // explicit sort.
        Cursor cursor = database.rawQuery("SELECT * FROM  TransactionHistory", null);

		if (cursor != null) {

			// On an empty table moveToFirst returns false and the method returns an empty list.
			if  (cursor.moveToFirst()) {

				do {

					// Columns are found by name rather than position, so a table upgraded from
					// version 1, where partialCardNum comes last, is read the same way as a
					// freshly created one.
					String transactionStatus = cursor.getString(cursor.getColumnIndex("transactionStatus"));
					String cardType = cursor.getString(cursor.getColumnIndex("cardType"));
					String amount = cursor.getString(cursor.getColumnIndex("amount"));
					String transactionDateTime = cursor.getString(cursor.getColumnIndex("transactionDateTime"));
					String authCode = cursor.getString(cursor.getColumnIndex("authCode"));
					String MPOSId = cursor.getString(cursor.getColumnIndex("MPOSId"));
					String referenceText = cursor.getString(cursor.getColumnIndex("referenceText"));
					String partialCardNum = cursor.getString(cursor.getColumnIndex("partialCardNum"));
					String serverResp = cursor.getString(cursor.getColumnIndex("serverResponse"));
					String supplierName = cursor.getString(cursor.getColumnIndex("supName"));
					String supplierContactNum = cursor.getString(cursor.getColumnIndex("supContactNo"));
					String supplierContactName = cursor.getString(cursor.getColumnIndex("supContactName"));
					String supplierEmailAddr = cursor.getString(cursor.getColumnIndex("supEmail"));
					String pathToSupplierLogo = cursor.getString(cursor.getColumnIndex("pathSupLogo"));

					// The arguments must stay in the order of TransactionHistory's constructor
					// parameters, because every value is a String and a swap would still compile.
					transactionHistoryLists.add(new TransactionHistory(transactionStatus, cardType, amount, transactionDateTime, authCode, MPOSId,
							referenceText,partialCardNum, serverResp, supplierName, supplierContactNum, supplierContactName, supplierEmailAddr, pathToSupplierLogo));

				} while (cursor.moveToNext());
			}

			cursor.close();
			database.close();
		}

		return transactionHistoryLists;
	}
}
