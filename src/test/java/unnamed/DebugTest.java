package unnamed;
import org.junit.Test;
public class DebugTest extends GameTestBase {
    @Test public void fight() {
        newGame();
        final Actor hero = Game.heroes[0];
        final Actor slime = actor(4);
        atomically(new Runnable(){ public void run(){ hero.offsetX = slime.offsetX - 14; hero.offsetY = slime.offsetY; hero.mirrored = 0; hero.action = 2; slime.health = 5;}});
        for (int i = 0; i < 70; i++) {
            if (i == 0) key(FIRE); else ticks(1);
            System.out.println("slime " + slime.health + " st " + slime.state + " x " + slime.offsetX + "," + slime.offsetY + " dead " + slime.dead + " inv " + slime.isInvincible + " anim " + slime.animState + "/" + slime.stateIndex + " hero " + hero.health + " x " + hero.offsetX + "," + hero.offsetY + " fx " + Game.effects.size() + " gold " + Game.gold + " actors " + Game.actors.size() + " exp " + hero.exp + " hits " + Game.hitCount);
        }
    }
}
