/*
 * Stores a downloaded-size limit in SharedPreferences and shows the dialogs that decide how the
 * music item at a list position is played. PopupChoiceMusicPlayer offers two player options, and
 * menuPlayOnLTENetwork first asks the user to confirm network use and then asks through
 * AskPlayMusicBigFile. Answers are kept in static flags shared with other classes:
 * Global.mbDont_Ask, Global.mAsked_30MB and Music_DBHelper.mbPlay30MB_Over. Every path that
 * reaches playback ends in runProcedure or runProcedure_On_FTP, with 2 as the last argument when
 * bPlayDir is set and 1 otherwise.
 */
package com.ralretec.ipdisk.main.music_player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.main.AskPlayMusicBigFile;
import com.ralretec.ipdisk.main.DialogAdapter;
import com.ralretec.ipdisk.main.MainActivity;
import com.ralretec.ipdisk.publicfunc.Global;
import com.ralretec.ipdisk.publicfunc.Utils;

public class Music_Utils {
	
	public static final String Pref_ipDISK_Music_player = "Pref_ipDISK_Music_player_limit_size";
	
  /**
   * With iWrite 0, reads "mLimitDownloadedSize" and returns it, or -1 if nothing is stored. With
   * any other iWrite, writes iValue synchronously through commit and returns -1, so the result
   * carries data only on a read. For example, a call with (1, 50) followed by one with (0, x)
   * returns 50.
   */
  public static int music_setting_to_preference(Context context,int iWrite,int iValue)
  {
	  SharedPreferences pref_music = context.getSharedPreferences(Pref_ipDISK_Music_player, Context.MODE_PRIVATE);
	  if(iWrite==0)
	  {
		  int iData = pref_music.getInt("mLimitDownloadedSize", -1);
		  return iData;
	  }
	  else
	  {
		  SharedPreferences.Editor editor = pref_music.edit();
		  editor.putInt("mLimitDownloadedSize", iValue);
		  editor.commit();
	  }
	  return -1;
  }  
  
	public static void PopupChoiceMusicPlayer(final MainActivity con,final int position,final boolean bPlayDir)
	{
		// Returns without a dialog while the main activity is finishing, so no window is attached
		// to an activity that is going away.
		if (Global.CtxMainAct.isFinishing())
			return;   
		
		String mBasicMusicPlayer;
		String mSystemMusicPlayer;
		DialogAdapter dialogAdapter_ListMode = new DialogAdapter(con,true);
		mBasicMusicPlayer = con.getString(R.string.musicplayer_opt_1);
		mSystemMusicPlayer = con.getString(R.string.musicplayer_opt_2);
		AlertDialog.Builder builder = new AlertDialog.Builder(con,R.style.Theme_AppCompat_Light_Dialog_Alert);
		builder.setTitle(R.string.musicplayer_title);
    builder.setAdapter(dialogAdapter_ListMode, new DialogInterface.OnClickListener() {

	public void onClick(DialogInterface dialog, int which) {
		// Item 0 passes true and item 1 passes false as the second argument. The FTPMODE flag of
		// the activity picks which run method receives the choice.
		switch (which) {
		case 0:
         if(con.FTPMODE)
          con.runProcedure_On_FTP(position, true, bPlayDir?2:1);
         else
          con.runProcedure(position, true, bPlayDir?2:1);
			break;

		case 1:
         if(con.FTPMODE)
          con.runProcedure_On_FTP(position, false, bPlayDir?2:1);
         else
          con.runProcedure(position, false, bPlayDir?2:1);
			break;

      default:
    	break;
		}
		
	 }
    });
    builder.show();
    
	}	
	
  public static void menuPlayOnLTENetwork(final MainActivity con,final int position,final boolean bPlayDir) {
	   
	   // the answer kept with "don't ask again" counts as the size question answered
	   final String saved = Utils.play_music_over_30mb(con, 0, null);
	   // A non-null saved answer counts as the question already answered, and "yes" selects
	   // playing over the limit.
	   if(saved != null){ Global.mAsked_30MB = true; Music_DBHelper.mbPlay30MB_Over = saved.equals("yes"); }
	   // Playback starts with no prompt only when the network confirmation was accepted earlier
	   // and the size question is settled.
	   if(Global.mbDont_Ask&&Global.mAsked_30MB)
		{
		   con.runProcedure_On_FTP(position, true, bPlayDir?2:1);
		}
		else
		{
			 // The network confirmation is skipped once accepted or when offline. The size
			 // question is then shown only when it is still unanswered and the app is not offline.
			 if(Global.mbDont_Ask||Global.bOfflineMode)
			 {
			   if(!Global.mAsked_30MB&&!Global.bOfflineMode)
			   {
					 if (Global.CtxMainAct.isFinishing())
							return;
					 
						final AskPlayMusicBigFile askMusicDialog = new AskPlayMusicBigFile(Global.CtxMainAct); 
						askMusicDialog.setCancelable(false);
						
						askMusicDialog.setYesListener(new View.OnClickListener() {
						@Override 
						public void onClick(View v) {
						    
						    // The if guards only the save call, so the in-memory flags below are
						    // set whether or not the box is checked. The question is skipped for
						    // as long as Global.mAsked_30MB stays true.
						    if(askMusicDialog.DoNotAskAgain()) // "do not ask again" checked
						    	
						    Utils.play_music_over_30mb(con, 1, "yes");
						    
						    Music_DBHelper.mbPlay30MB_Over = true;
						    Global.mAsked_30MB=true;
						    con.runProcedure_On_FTP(position, true, bPlayDir?2:1);
						    
						    askMusicDialog.dismiss();						    
						}
					}).setNoListener(new View.OnClickListener() {
						@Override 
						public void onClick(View v) {
						    if(askMusicDialog.DoNotAskAgain())
						    Utils.play_music_over_30mb(con, 1, "no");
						    
						    // Answering no still starts playback, just with mbPlay30MB_Over false.
						    Music_DBHelper.mbPlay30MB_Over = false;
						    Global.mAsked_30MB=true;
						    con.runProcedure_On_FTP(position, true, bPlayDir?2:1);
						    askMusicDialog.dismiss();						    
						}
						}).show();
				}
				else
				{
				    // Reached when offline, whatever the earlier answer, so playing over the limit
				    // is forced on.
				    Music_DBHelper.mbPlay30MB_Over = true;
				    con.runProcedure_On_FTP(position, true, bPlayDir?2:1);
				}
			 }
			 else
			 {
				 	 if (Global.CtxMainAct.isFinishing())
						return;
				 
					 // Neither flag is set: ask about network use first; Cancel closes the dialog
					 // and plays nothing.
					 AlertDialog.Builder builder = new AlertDialog.Builder(con,R.style.Theme_AppCompat_Light_Dialog_Alert);

					 {
						 builder.setMessage(R.string.logo_error_net3g_message);
						 builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int which) {
								 // Cancel
							  } });



						 builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int which) {

								 // Sets the flag so later calls skip this confirmation.
								 Global.mbDont_Ask=true;
                 if(Global.mAsked_30MB ||Global.bOfflineMode)
                 {
                   // Uses the saved answer, or true when none is saved. For example, a saved "no"
                   // gives false, and null gives true.
                   Music_DBHelper.mbPlay30MB_Over = saved == null || saved.equals("yes");
                   con.runProcedure_On_FTP(position, true,  bPlayDir?2:1);
                   return;
                 }
							 	if (Global.CtxMainAct.isFinishing())
									return;

	    						// Size question still unanswered: ask it with the same yes/no
	    						// handling as the branch above.
	    						final AskPlayMusicBigFile askDialog = new AskPlayMusicBigFile(Global.CtxMainAct); 
	    						askDialog.setCancelable(false);

	    						askDialog.setYesListener(new View.OnClickListener() {
	    							@Override 
	    							public void onClick(View v) {

	    							    if(askDialog.DoNotAskAgain()) 

	    							    	Utils.play_music_over_30mb(con, 1, "yes");

	    							    Music_DBHelper.mbPlay30MB_Over = true;
	    							    Global.mAsked_30MB=true;
	    							    con.runProcedure_On_FTP(position, true,  bPlayDir?2:1);

	    							    askDialog.dismiss();						    
	    							}
	    						}).setNoListener(new View.OnClickListener() {
	    							@Override 
	    							public void onClick(View v) {

	    							    if(askDialog.DoNotAskAgain())

	    							    	Utils.play_music_over_30mb(con, 1, "no");

	    							    Music_DBHelper.mbPlay30MB_Over = false;

	    							    Global.mAsked_30MB=true;

	    							    con.runProcedure_On_FTP(position, true, bPlayDir?2:1);

	    							    askDialog.dismiss();						    
	    							}
	    						}).show();
							 }
					      });                    

					 }
					  builder.show();
								
			 }
		}
  }		
}
