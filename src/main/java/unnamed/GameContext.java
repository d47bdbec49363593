package unnamed;

/**
 * 声音开关与背景音乐，以及菜单、剧情共用的开关
 */
public final class GameContext {
    /** 声音开关（启动时的声音提示和选项菜单设置它） */
    public static boolean soundOn;
    /** 主菜单出现前播放动画标志 */
    public static boolean showLogo = true;
    private static String musicName;
    private static int musicLoops;
    private static AudioPlayer music;

    /**
     * 设定背景音乐并在声音打开时播放。
     * @param name 资源 /res/ 下的文件名
     * @param loops 播放次数，-1 为循环
     * @param restart 同一首正在放时是否从头再放
     */
    public static final void playMusic(String name, int loops, boolean restart) {
        // If the same track is already playing and no restart is asked for, it keeps running.
        if (!restart && name.equals(musicName) && music != null) {
            return;
        }
        stopMusic();
        musicName = name;
        musicLoops = loops;
        // With sound off, only the name and loop count are stored; enableSound starts the track
        // later.
        if (soundOn) {
            enableSound();
        }
    }

    /** 打开声音，播放设定的背景音乐 */
    public static final void enableSound() {
        soundOn = true;
        // The music == null test keeps a second player from starting over one that is playing.
        if (musicName != null && music == null) {
            // The type comes from the file extension; anything other than .mid or .wav is played
            // as MP3.
            String type = musicName.endsWith(".mid") ? "audio/midi" : musicName.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg";
            music = new AudioPlayer("/res/" + musicName, type, musicLoops);
            music.play();
        }
    }

    /** 关闭声音，停下正在放的音乐 */
    public static final void disableSound() {
        soundOn = false;
        stopMusic();
    }

    private static final void stopMusic() {
        if (music != null) {
            music.stop();
            music = null;
        }
    }
}
