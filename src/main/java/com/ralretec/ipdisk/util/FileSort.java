package com.ralretec.ipdisk.util;

import java.io.File;
import java.util.Comparator;

/**
 * 디바이스 내에 들어있는 폴더와 파일을 소팅하기 위한 클래스
 */
public class FileSort implements Comparator<File> {
	private int type;
	public static final int TYPE_NAME = 0x00000000;
	public static final int TYPE_SIZE = 0x00000001;
	public static final int TYPE_DATE = 0x00000002;
	public static final int TYPE_DATE_OLDEST = 0x00000003;
	public static final int TYPE_TYPE = 0x00000004;

	/**
	 * 0 : 이름, 1 : 크기, 2 : 날짜순, 3 : 오래된 날짜순, 4 : 종류
	 * 
	 * @param type
	 */
	public FileSort(int type) {
		this.type = type;
	}

	@Override
	public int compare(File object1, File object2) {
		int result = 0;
		switch (this.type) {
		case TYPE_NAME:
			result = object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase());
			break;

		case TYPE_SIZE:
			if (object1.length() == object2.length())
				result = 0;
			else
				result = object1.length() < object2.length() ? 1 : -1;
			break;

		case TYPE_DATE:
		case TYPE_DATE_OLDEST:
			if (object1.lastModified() == object2.lastModified())
				result = 0;
			else {
				if (type == TYPE_DATE)
					result = object1.lastModified() <= object2.lastModified() ? 1 : -1;
				else
					result = object1.lastModified() <= object2.lastModified() ? -1 : 1;
			}
			break;

		case TYPE_TYPE:
			String ob1_name = object1.getName();
			String ob2_name = object2.getName();
			ob1_name = ob1_name.toLowerCase();
			ob2_name = ob2_name.toLowerCase();
			
			try
			{
				// At most the three characters after the last dot are compared, so "song.flac"
				// gives "fla". A shorter tail is compared as it is.
				ob1_name = ob1_name.substring((ob1_name.lastIndexOf(".")+1), Math.min(ob1_name.length(), (ob1_name.lastIndexOf(".")+1)+3));
				ob2_name = ob2_name.substring((ob2_name.lastIndexOf(".")+1), Math.min(ob2_name.length(), (ob2_name.lastIndexOf(".")+1)+3));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			result = ob1_name.compareTo(ob2_name);
			break;
		}
		return result;
	}
}
