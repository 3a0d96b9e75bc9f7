package unnamed;

/**
 * The stage's own control: holds the player or the vehicle still and lets the charging vehicle meet a boss.
 */
final class StageControl {
    int hasControl;
    int inputLocked;
    final GameScreen game;

    StageControl(GameScreen game) {
        this.game = game;
    }

    /**
     * Damages only the first of the four bosses that is live, drawn and overlapping box. Returns 1
     * on a hit, otherwise 0.
     */
    final int checkHit(int[] box) {
        for (int i = 0; i < 4; i++) {
            CharacterState boss = game.bosses[i];
            if (boss.state != 0 && boss.drawn != 0 && GameScreen.rectsOverlap(box, boss.getHitBox()) == 1) {
                boss.applyDamage(game.stage.weaponDamage[10], 100);
                return 1;
            }
        }
        return 0;
    }
}
