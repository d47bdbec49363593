package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 播放一段剧情: 用 ScriptRunner 执行 FilmInfo 的脚本, 脚本读完(或脚本换了场景)时交还玩家控制
 */
public final class FilmManager {
    /** 剧情脚本解释器 */
    public ScriptRunner runner;

    private MapScene map;

    public FilmManager(MapScene map, FilmInfo info) {
        this.map = map;
        runner = new ScriptRunner(map, info.scriptId);
        // The film is marked as reached as soon as it starts, not when it ends.
        Character.filmState.reach(info.filmId);
    }

    public final void handleKey(int key) {
        runner.onKey(key);
    }

    public final void update() {
        try {
            runner.update();
        } catch (IOException e) {
            // A read failure is only printed; the end check below still runs this frame.
            e.printStackTrace();
        }
        // endFlag: 脚本已没有命令; go_to_sence 已把场景切回状态1, go_to_ui 已换成菜单(状态2)
        if (runner.endFlag == 1 || map.state != 3) {
            map.destroyFilmManager();
        }
    }

    public final void paint(Graphics g) {
        runner.draw(g);
    }

    /** 移走剧情加到地图上的角色和队友, 关掉黑屏 */
    public final void release() {
        runner.clearActors();
        for (int i = 0; i < runner.heroes.length; i++) {
            if (runner.heroes[i] != null) {
                map.map.removeSprite(runner.heroes[i]);
            }
        }
        // This field is static, so clearing it affects every later script as well.
        ScriptRunner.blackScreen = 0;
    }
}
