package unnamed;

/**
 * 地图事件: 每帧检查绑定的剧情(HeroSprite.film), 条件全部满足时开始播放
 */
public final class MapEventHandler {
    public MapScene scene;

    public final void update() {
        // 新游戏还没演过剧情时绑定开场剧情 film1
        if (HeroSprite.film == null && Character.filmState.highest == 0) {
            HeroSprite.film = FilmInfo.load(1);
        }
        FilmInfo info = HeroSprite.film;
        // Runs every frame. It starts the film only in state 1 and only when every condition holds
        // at once.
        if (scene.state == 1 && scene.matchesMapId(info) && scene.isInArea(info) && scene.hasGold(info)
                && scene.hasTrick(info) && scene.hasGoods(info) && scene.canTakeMission(info) && scene.hasCompleted(info)) {
            // 剧情接管按键前放开主角按住的方向键 (场景仍在状态 1, -2 交给主角)
            GameScreen.setFrozen(true);
            scene.createFilmManager(info);
            scene.switchState(3, -1, -1);
        }
    }
}
