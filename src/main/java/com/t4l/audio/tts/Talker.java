/*
 * Picks a speech backend when built and forwards every call to it. Windows XP or Vista gets the
 * JNI talker and a Mac gets the Mac talker. If neither is chosen, or the chosen one reports a null
 * voice, it is disposed and FreeTTS is used instead. Any failure is logged and rethrown as
 * IllegalArgumentException.
 */
package com.t4l.audio.tts;

import com.t4l.OSTricks;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;

public class Talker implements TalkerInterface {
	TalkerInterface talker;
	boolean isInitialized = false;
	public Talker(){
		try{
			long startTime = System.currentTimeMillis();
			String voice = null;
			// Windows XP and Vista select the JNI talker.
			if (OSTricks.getOS() == OSTricks.WIN_XP
					|| OSTricks.getOS() == OSTricks.WIN_VISTA){
				//load jni handler
				talker = new WinJNITalker();
				voice = getVoice();
			}else if (OSTricks.usingMac){
				talker = new MacIOTalker();
				voice = getVoice();
			}
			// A null voice is the test that the platform backend works. With no platform match,
			// talker is still null here, so this path also covers every other system.
			if (voice == null){
				if (talker != null){
					talker.dispose();
				}
				talker = new FreeTTSTalker();
				voice = getVoice();
			}
			String message = "Talker Initialized Voice: \"" + voice + "\"";
			if (Debugger.isDebugging()){
				message += " " + (System.currentTimeMillis()-startTime) + "ms";
			}
			System.out.println(message);
			// Set only after a voice query on the final backend returned.
			isInitialized = true;
		}catch (Throwable th){
			ErrorManager.println(th);
			throw new IllegalArgumentException("Error trying to initialize Text to Speech on this system.");
		}
	}
	public boolean isInitialized(){
		return isInitialized;
	}
	public void dispose(){talker.dispose();}
	public void start(){talker.start();}
	/**
	 * Only stop tolerates a null talker; the other calls need the constructor to have finished.
	 */
	public void stop(){if (talker != null){talker.stop();}}
	public void pause(){talker.pause();}
	public float getPitch(){return talker.getPitch();}
	public void setPitch(float pitch){talker.setPitch(pitch);}
	public float getRate(){return talker.getRate();}
	public void setRate(float rate){talker.setRate(rate);}
	public String getText(){return talker.getText();}
	public void setText(String text){talker.setText(text);}
	public String getVoice(){return talker.getVoice();}
	public void setVoice(String voice){talker.setVoice(voice);}
	public float getVolume(){return talker.getVolume();}
	public void setVolume(float volume){talker.setVolume(volume);}
	public String[] getVoices(){return talker.getVoices();}

}
