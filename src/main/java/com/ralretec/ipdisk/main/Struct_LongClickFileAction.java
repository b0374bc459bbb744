/*
 * Groups a list name, a list index and an action code into one value, set either field by field or
 * all together by the three-argument constructor.
 */
package com.ralretec.ipdisk.main;

public class 	Struct_LongClickFileAction {
    public String  strListName;
    public int iListIdx;
    public int iActionCode;

    public Struct_LongClickFileAction() { }

    public Struct_LongClickFileAction(String strListName, int iListIdx, int iActionCode)

    {
        this.strListName=strListName;
        this.iListIdx=iListIdx;
        this.iActionCode=iActionCode;
    }

}
