/*
 * Orders FTP listing entries by one of five modes fixed at construction: name with embedded
 * numbers compared by value, size largest first, date newest or oldest first, or lowercase
 * extension. Name order comes from compare_including_number, which walks both names character by
 * character and compares runs of digits as numbers. An unknown mode treats every pair as equal.
 */
package com.ralretec.ipdisk.publicfunc.network;

import java.util.Comparator;

import org.apache.commons.net.ftp.FTPFile;

public class FTPSort implements Comparator<FTPFile>
{
	public static final int TYPE_NAME = 0;
	public static final int TYPE_SIZE = 1;
	public static final int TYPE_DATE = 2;
	public static final int TYPE_DATE_OLDEST = 3;
	public static final int TYPE_TYPE = 4;

	private int type = TYPE_NAME;

	public FTPSort(int sort_type)
	{
		type = sort_type;
	}

	@SuppressWarnings("deprecation")
	@Override
	public int compare(FTPFile f1, FTPFile f2)
	{
		long cmp_1;
		long cmp_2;

		switch (type)
		{
		case TYPE_NAME:
            return compare_including_number(f1.getName() , f2.getName());
		case TYPE_DATE:
		case TYPE_DATE_OLDEST:
			cmp_1 = f1.getTimestamp().getTimeInMillis();
			cmp_2 = f2.getTimestamp().getTimeInMillis();
			// TYPE_DATE puts the later entry first, returning -1 when f1 is later;
			// TYPE_DATE_OLDEST reverses that.
			return (cmp_1 == cmp_2) ? 0 : type == TYPE_DATE?((cmp_1 > cmp_2) ? -1 : 1):((cmp_1 > cmp_2) ? 1 : -1);
		case TYPE_SIZE:
			cmp_1 = f1.getSize();
			cmp_2 = f2.getSize();
			// Larger files sort first.
			return (cmp_1 == cmp_2) ? 0 : ((cmp_1 > cmp_2) ? -1 : 1);
		case TYPE_TYPE:
			String fname1 = f1.getName().toLowerCase();
			String fname2 = f2.getName().toLowerCase();

			String type1 = "";
			String type2 = "";

			try
			{
				int lastIndex = 0;
				if((lastIndex = fname1.lastIndexOf(".")) != -1)
					type1 = fname1.substring(lastIndex + 1);
				if((lastIndex = fname2.lastIndexOf(".")) != -1)
					type2 = fname2.substring(lastIndex + 1);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

            return type1.compareTo(type2);
		default:
			return 0;
		}
	}
    
    /**
     * Example: "img2.jpg" vs "img10.jpg" first differ at index 3, where both are digits; the runs
     * "2" and "10" parse to 2 and 10, so the result is -1 and img2 comes first.
     */
    private int compare_including_number(String fname1 , String fname2)
    {
        int fnamelen1 = fname1.length();
        int fnamelen2 = fname2.length();
        int testLen = Math.min(fnamelen1 , fnamelen2);
        String testStr1 = fname1.substring(0 , testLen);
        String testStr2 = fname2.substring(0 , testLen);
        
        // When one name is a prefix of the other, the longer one sorts after, e.g. "file1" before
        // "file10", before any digit logic runs.
        if((fnamelen1 != fnamelen2) && (testStr1.equals(testStr2)))
        {
            return (fnamelen1 >= fnamelen2) ? 1 : -1;
        }
        
        for(int i = 0; i < testLen; i++)
        {
            char c1 = fname1.charAt(i);
            char c2 = fname2.charAt(i);
            
            if(Character.isDigit(c1) && Character.isDigit(c2))
            {
                int numLen1 = 0;
                // Digit runs are measured from i in each name separately, so they may differ in
                // length.
                for(int len = i; len < fnamelen1; len++)
                {
                    if(Character.isDigit(fname1.charAt(len)))
                    {
                        numLen1 ++;
                    }
                    else
                    {
                        break;
                    }
                }

                int numLen2 = 0;
                for(int len = i; len < fnamelen2; len++)
                {
                    if(Character.isDigit(fname2.charAt(len)))
                    {
                        numLen2 ++;
                    }
                    else
                    {
                        break;
                    }
                }

                long id1 = -1;
                String strID1 = "";
                long id2 = -1;
                String strID2 = "";

                // A run too long for a long fails to parse and leaves the id at -1.
                try
                {
                    strID1 = fname1.substring(i , i + numLen1);
                    id1 = Long.parseLong(strID1);
                } catch (Exception e)
                {
                }

                try
                {
                    strID2 = fname2.substring(i , i + numLen2);
                    id2 = Long.parseLong(strID2);
                } catch (Exception e)
                {

                }

                if(id1 != -1 && id2 != -1)
                {
                    if(id1 == id2)
                    {
                        // Same value and same length: jump to the number's last digit so the
                        // loop's i++ resumes just after it.
                        if(numLen1 == numLen2)
                        {
                            // continue right after the equal number
                            i += numLen1 - 1;
                        }
                        else
                        {
                            // Same value with a different length means leading zeros; the longer
                            // run sorts first, so "a01" comes before "a1".
                            return numLen1 < numLen2 ? 1 : -1;
                        }
                    }
                    else
                    {
                        return id1 >= id2 ? 1 : -1;
                    }
                }
                else
                {
                    // If both runs failed to parse, the digit strings are compared as text; if
                    // only one failed, that name sorts after the one that parsed.
                    if(id1 == id2)
                    {
                        return strID1.compareTo(strID2);
                    }
                    else
                    {
                        return id1 == -1 ? 1 : -1;
                    }
                }
            }
            else if(c1 != c2)
            {
                // Non-digit characters compare by char code, so upper case sorts before lower
                // case.
                return c1 >= c2 ? 1 : -1;
            }
        }
        
        return 0;
    }

}
