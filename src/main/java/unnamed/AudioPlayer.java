package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 播放一个资源里的声音（MMAPI Player）。文件不存在或不能播放时只打印出错信息。
 */
public final class AudioPlayer {
    private String path;
    private String type;
    private int loops;
    private Player player;

    /**
     * @param loops 播放次数，-1 为循环
     */
    public AudioPlayer(String path, String type, int loops) {
        this.path = path;
        this.type = type;
        this.loops = loops;
    }

    public final void play() {
        try {
            // One player is built and reused. After stop or a failure it is gone, and the next
            // play rebuilds it from the resource.
            if (player == null) {
                InputStream in = getClass().getResourceAsStream(path);
                if (in == null) {
                    System.out.println("no sound " + path);
                    return;
                }
                player = Manager.createPlayer(in, type);
                player.realize();
                player.prefetch();
                // MMAPI treats -1 as repeating without end.
                player.setLoopCount(loops);
            }
            player.start();
        } catch (Throwable e) {
            System.out.println("can not play " + path + ": " + e);
            // Releasing the player after a failure lets the next play try again.
            close();
        }
    }

    public final void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Throwable e) {
            System.out.println("can not stop " + path + ": " + e);
        }
        // Stop always releases the player, so the next play starts from the beginning.
        close();
    }

    private final void close() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }
}
