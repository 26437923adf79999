/*
 * Builds the SMS text for a payment, pairing the transaction id with the CVV turned into an
 * even-length hexadecimal string derived from the character sum of a fixed password.
 */
package com.brarivel.vivaticket.webservice;

import com.jalmetro.beemoov.SMSWriter;

public class VivaTicketSMS implements SMSWriter
{

	public static final String telephoneNumber="+390000000000";
	private static final  String cvvPassword = "CVV_PASSWORD_PLACEHOLDER";
	
	private String getObfuscatedCVV(Integer CVV)
	{
		int passwordSum=getCharacterSum(cvvPassword);
		// The CVV is XORed with the character sum and the result is widened to long before the
		// multiply, so the product cannot overflow; a null CVV throws on unboxing.
		Long cipherTextLong = (long)(CVV^passwordSum)*passwordSum;
		String cipherText = Long.toHexString(cipherTextLong);
		if (cipherTextRequiresZeroPadding(cipherText)) 
		{ 
			cipherText = cipherTextByAddingPadding(cipherText);
		}
		return cipherText;
	}

	private int getCharacterSum(String someString)
	{
		int sum=0;
	    int lenght = someString.length();
	    for (int i=0;i<lenght;i++)
	    {
	    	char ch=someString.charAt(i);
	    	sum+=(int)ch;
	    }
	    return sum;
	}
	
	
	private String cipherTextByAddingPadding(String cipherText) 
	{
		return "0"+cipherText; 
	}

	private boolean cipherTextRequiresZeroPadding(String cipherText) 
	{		
		// Tests the lowest bit of the length; an odd result such as "abc" is padded to "0abc" so
		// the string has an even number of digits.
		return (cipherText.length() & 1) != 0;
	}

	@Override
	public String getTextForSMSWithTransactionAndCVV(String transactionID, Integer CVV)
	{	
		return "VIVATICKET transId:"+transactionID+" cvv:"+getObfuscatedCVV(CVV);
	}

}
