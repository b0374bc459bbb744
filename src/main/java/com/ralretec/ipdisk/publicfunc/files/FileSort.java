/*
 * Orders files for a listing by one of five modes fixed at construction: name, size, newest first,
 * oldest first, or extension. Name mode compares character by character but reads each run of
 * digits as a whole number, so "img2" sorts before "img10".
 */
package com.ralretec.ipdisk.publicfunc.files;

import java.io.File;
import java.util.Comparator;

public class FileSort implements Comparator<File>{
	public static final int TYPE_NAME = 0;
	public static final int TYPE_SIZE = 1;
	public static final int TYPE_DATE = 2;
	public static final int TYPE_DATE_OLDEST = 3;
	public static final int TYPE_TYPE = 4;
	/**
	 * A value outside the five constants makes compare return 0 for every pair.
	 */
	private int type;	

	public FileSort(int type)
	{
		this.type = type;
	}
	
	public int compare(File fileL, File fileR) {
		switch(type)
		{
		case TYPE_NAME:
			return compare_including_number(fileL.getName(), fileR.getName());
		case TYPE_SIZE:
			if(fileL.length() == fileR.length()) return 0;
			// Descending: the larger file sorts first, so a 5 KB file comes before a 2 KB one.
			return fileL.length() < fileR.length() ? 1 : -1;
		case TYPE_DATE_OLDEST:
		case TYPE_DATE:
			if(fileL.lastModified()==fileR.lastModified()) return 0;
			// TYPE_DATE puts the newer file first, and TYPE_DATE_OLDEST reverses this to put the
			// older file first.
			if(type == TYPE_DATE)  return fileL.lastModified() <= fileR.lastModified() ? 1 : -1;
			return fileL.lastModified() > fileR.lastModified() ? 1 : -1;
		case TYPE_TYPE:
			// Only the lowercased text after the last dot is compared. A name without a dot yields
			// an empty extension, which sorts before any other.
			String typeR = new String(fileR.getName()).toLowerCase();
			String typeL = new String(fileL.getName()).toLowerCase();

			try {
				int idxR = typeR.lastIndexOf(".");
				if(idxR != -1)
					typeR = typeR.substring(idxR + 1);
				else
					typeR = "";

				int idxL = typeL.lastIndexOf(".");
				if(idxL != -1)
					typeL = typeL.substring(idxL + 1);
				else
					typeL = "";	
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			return typeL.compareTo(typeR);
		}
		return 0;
	}

	private int compare_including_number(String arg0, String arg1) {
		final int maxLen0 = arg0.length();
		final int maxLen1 = arg1.length();
		final int maxlen = Math.min(maxLen0, maxLen1);
		
		char char0, char1;
		for (int i = 0; i < maxlen; i++) {
			char0 = arg0.charAt(i);
			char1 = arg1.charAt(i);
			
			// Outside digit runs, characters compare by UTF-16 value, so case matters: "B" sorts
			// before "a".
			if (!Character.isDigit(char0) || !Character.isDigit(char1))
			{
				if(char0 == char1) continue;
				return char0 < char1 ? -1 : 1;
			}
			else {
				// Measures the full digit run in each name from the same index, and the two runs
				// may differ in length.
				int numLen0 = 0;
				for (int j = i; j < maxLen0 && Character.isDigit(arg0.charAt(j));j++)
					++numLen0;
				int numLen1 = 0;
				for (int j = i; j < maxLen1 && Character.isDigit(arg1.charAt(j));j++)
					++numLen1;


				long num0, num1;
				String strNum0 = "", strNum1 = "";
				try{
					strNum0 = arg0.substring(i, i+numLen0);
					num0 = Long.parseLong(strNum0);
				}catch(Exception e)
				{
					num0 = -1;
				}
				try{
					strNum1 = arg1.substring(i, i+numLen1);
					num1 = Long.parseLong(strNum1);
				}catch(Exception e)
				{
					num1 = -1;
				}

				

				// Parsing fails when a run exceeds the long range. Such a run sorts after a parsed
				// number, and two such runs compare as text.
				if(num0==-1 || num1==-1)
				{
					if(num0 == num1)
					{
						return strNum0.compareTo(strNum1);
					}
					return num0==-1?1:-1;
				}


				// Equal values with different run lengths come from leading zeros: "a007" sorts
				// before "a7" because the longer run returns -1.
				if (num0 == num1)
				{
					if(numLen0==numLen1)
					{
						// continue with the first character after the number
						i = i+numLen0-1;
						continue;
					}
					if(numLen0<numLen1)
					{
						return 1;
					}
					return -1;
				}
				else if (num0 < num1)
					return -1;
				return 1;
			}
		}
		// Names equal up to the shorter length: the shorter comes first, so "a1" sorts before "a1b".
		return Integer.compare(maxLen0, maxLen1);
	}

}
