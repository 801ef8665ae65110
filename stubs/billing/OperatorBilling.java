/*
 * Stand-in for the operator's billing service, which is not rebuilt here: it answers every charge
 * unpaid. Only a test's own call to setPaid changes that answer.
 */
package billing;

public final class OperatorBilling
{
	private static boolean paid;

	/**
	 * Returns true only when the charge for the item went through.
	 */
	public static boolean charge(String item, String price)
	{
		return paid;
	}

	public static void setPaid(boolean answer)
	{
		paid = answer;
	}
}
