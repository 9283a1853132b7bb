package system.apps2;

import java.util.Calendar;

public class CardValidation {

	// Luhn check: every second digit from the right is doubled, and the sum must end in 0.
	public static boolean isValidPaymentCardNumber(String cardNumber) {

		if (cardNumber == null || !cardNumber.matches("[0-9]+")) {
			return false;
		}

		int sum = 0;
		boolean doubleDigit = false;

		for (int i = cardNumber.length() - 1; i >= 0; i--) {
			int digit = cardNumber.charAt(i) - '0';

			if (doubleDigit) {
				digit *= 2;
				if (digit > 9) {
					digit -= 9;
				}
			}

			sum += digit;
			doubleDigit = !doubleDigit;
		}

		return sum % 10 == 0;
	}

	// "mm/yy": a real month, and the card stays valid to the end of that month.
	public static boolean isValidDate(String expiryDate) {

		if (expiryDate == null || !expiryDate.matches("[0-9]{2}/[0-9]{2}")) {
			return false;
		}

		int month = Integer.parseInt(expiryDate.substring(0, 2));
		int year = 2000 + Integer.parseInt(expiryDate.substring(3, 5));

		if (month < 1 || month > 12) {
			return false;
		}

		Calendar today = Calendar.getInstance();
		int currentYear = today.get(Calendar.YEAR);
		int currentMonth = today.get(Calendar.MONTH) + 1;

		return year > currentYear || (year == currentYear && month >= currentMonth);
	}
}
