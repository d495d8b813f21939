/*
 * Plays one raw sound resource at a time, looping at full volume until stop is called. Each play
 * first stops and releases the previous MediaPlayer, and stop does nothing when no player exists.
 */
package com.welraren.activity.Navigator;

import android.content.Context;
import android.media.MediaPlayer;

/**
 *	这个类用于播放声音
 */
public class SoundPlayer {
	
	Context context;
	
	MediaPlayer player;
	
	public SoundPlayer(Context context){
		this.context = context;
	}
	
	//参数为res/raw下的声音资源id
	public void play(int resId){
		stop();
		player = MediaPlayer.create(context, resId); //为了重复播放，这里创建每次都需要新建个一MediaPlayer
		player.setLooping(true);  //声音是否循环
		player.setVolume(1, 1); //音大小
		player.start(); //开始播放音乐
	}
	
	//音停止
	public void stop(){
		if(player!=null){
			if(player.isPlaying()){
				player.stop();
			}
			player.release();
			player = null;
		}
	}

}
