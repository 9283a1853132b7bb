/*
 * Unit-level tests of the rules behind the screens: card-number and expiry checks in
 * CardValidation, the size cap of the transaction history store, and the round trip of account and
 * surcharge settings through SharedPreferencesManager. Each test builds its inputs directly and
 * reads results back through the same class, with no activity started.
 */
package system.apps2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import system.apps2data.Account;
import system.apps2data.Surcharge;
import system.apps2data.TransactionHistory;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void cardNumbersPassTheLuhnCheckOnly() {
		// Both numbers are accepted digit strings; the second has 15 digits, so the check is not
		// tied to one card length.
		assertTrue(CardValidation.isValidPaymentCardNumber("4111111111111111"));
		assertTrue(CardValidation.isValidPaymentCardNumber("378282246310005"));
		// Only the last digit differs from the accepted number above, so the checksum alone
		// decides the rejection.
		assertFalse(CardValidation.isValidPaymentCardNumber("4111111111111112"));
		// Separators are not stripped: a correct number written with dashes is rejected.
		assertFalse(CardValidation.isValidPaymentCardNumber("4111-1111-1111-1111"));
	}

	@Test
	public void expiryMustBeARealMonthNotPast() {
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so month index 2 is written as "03". Taking the year
		// modulo 100 gives the two-digit year the MM/YY format expects.
		String thisMonth = String.format("%02d/%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100);
		// Calendar.add rolls over the year boundary, so in January this gives December of the
		// previous year.
		now.add(Calendar.MONTH, -1);
		String lastMonth = String.format("%02d/%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100);
		assertTrue(CardValidation.isValidDate(thisMonth));
		assertFalse(CardValidation.isValidDate(lastMonth));
		assertTrue(CardValidation.isValidDate("12/99"));
		assertFalse(CardValidation.isValidDate("13/99"));
		assertFalse(CardValidation.isValidDate("00/99"));
		// The month must have two digits: a one-digit "1" is rejected even though the month itself
		// is real.
		assertFalse(CardValidation.isValidDate("1/99"));
	}

	@Test
	public void historyKeepsTheLatest25Transactions() {
		HistoryRecordsHandle records = new HistoryRecordsHandle(RuntimeEnvironment.getApplication());
		// Two more than the cap of 25 are inserted, so the two oldest must be dropped.
		for (int i = 1; i <= 27; i++) {
			TransactionHistory item = new TransactionHistory();
			item.setTransactionStatus("success");
			item.setReferenceText("REF" + i);
			records.insertTransactionRecord(item);
		}
		List<TransactionHistory> rows = records.getTransactionHistoryInformation();
		assertEquals(25, rows.size());
		// Rows come back oldest first: REF1 and REF2 are gone, and REF3 heads the list.
		assertEquals("REF3", rows.get(0).getReferenceText());
		assertEquals("REF27", rows.get(24).getReferenceText());
	}

	@Test
	public void preferencesGiveBackWhatWasSaved() {
		SharedPreferencesManager prefs = new SharedPreferencesManager(RuntimeEnvironment.getApplication());
		// A store with nothing saved still yields an Account, with sounds defaulting to "ON" and
		// the account marked not valid.
		assertEquals("ON", prefs.getAccount().getSoundsFunction());
		assertFalse(prefs.getAccount().isValidGo2PayAccount());

		Account account = new Account("100002", "shop", "secret2", "\u20ac", "OFF", "OFF", true, true);
		account.setInterfaceID("C");
		prefs.save(account);
		Account read = prefs.getAccount();
		assertEquals("\u20ac", read.getCurrency());
		assertEquals("OFF", read.getSoundsFunction());
		assertEquals("C", read.getInterfaceID());
		assertTrue(read.isEnableSurcharging() && read.isValidGo2PayAccount());

		Surcharge surcharge = new Surcharge();
		surcharge.setSurchargeType("double");
		surcharge.setDoubleSurChoiceCC("percentage");
		surcharge.setDoubleSurPercentageCC(1.75);
		surcharge.setDoubleSurMinAmountCC(0.3);
		prefs.save(surcharge);
		// A delta of 0 demands exact equality, so the stored doubles must round-trip with no loss.
		assertEquals(1.75, prefs.getSurcharge().getDoubleSurPercentageCC(), 0);
		assertEquals(0.3, prefs.getSurcharge().getDoubleSurMinAmountCC(), 0);
		assertEquals("percentage", prefs.getSurcharge().getDoubleSurChoiceCC());
	}
}
