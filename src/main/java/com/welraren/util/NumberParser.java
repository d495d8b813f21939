/*
 * Parses numbers leniently and returns 0 instead of throwing when the text does not parse.
 */
package com.welraren.util;

public class NumberParser
{
	public static double parseDouble(String text)
	{
		   double ret = 0;
	       String str = text;
	       try 
	       {
	           // Commas become dots, so "3,5" reads as 3.5. Text such as "1,234.5" becomes
	           // "1.234.5", which both parses reject, so the result is 0.
	           str = str.replace(",", ".");
	           ret = Double.parseDouble(str);
	       }
	       catch(NumberFormatException e) 
	       {
	            e.printStackTrace();
	            try 
	            {
	                ret = Integer.parseInt(str);
	               }
	            catch(NumberFormatException e1)
	            {
	                e1.printStackTrace();
	               }
	       }	       
	       return ret;
	}
	
	public static int parseInt(String str)
	{
		int ret = 0;
		try
		{
			ret = Integer.parseInt(str);
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
}
