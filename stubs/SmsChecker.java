/**
 * Stand-in for the SMS billing service behind every purchase. No message is sent and every charge
 * answers unpaid; only a test's own call may set paid.
 */
public class SmsChecker
{
	static boolean paid = false;

	public static boolean check(String price, String item)
	{
		return paid;
	}
}
