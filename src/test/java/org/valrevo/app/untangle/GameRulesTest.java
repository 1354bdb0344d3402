/*
 * Tests Game's level rules without a running surface. setUp builds a full GameActivity only to
 * borrow its sound helper and learning object by reflection. It then builds a separate Game whose
 * UI callback records one info pair and whose menu callback ignores everything. The tests reach
 * private fields and methods (nodes, links, countCross, checkCrossLine, setVisible,
 * updateGameInfo) through reflection. Saved records are written straight into the default
 * SharedPreferences and read back through load. Each test gets its own activity, which is taken
 * down through pause, stop and destroy.
 */
package org.valrevo.app.untangle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.valrevo.app.untangle.GameActivityTest.field;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Game's level record (load/save), its crossing count and its stars. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    private ActivityController<GameActivity> controller;
    private Game game;
    private SharedPreferences prefs;
    /**
     * Set by the UI callback only when the action is -4; it stays null until updateGameInfo first
     * reports.
     */
    private int[] lastInfo;

    @Before
    public void setUp() throws Exception {
        // Set before the activity is built, so the activity's setup already finds it.
        System.setProperty("untangle.config.url", "http://127.0.0.1:9/config.txt");
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Only action -4 is kept, as {arg1, arg2}; starsFromTimeThresholds compares that pair with
        // the time and stars it expects.
        UiCallback ui = (action, id, arg1, arg2) -> {
            if (action == -4) lastInfo = new int[]{arg1, arg2};
        };
        MenuCallback menu = new MenuCallback() {
            @Override public void gameEnd(ResultInfo result, android.graphics.Bitmap bitmap) { }
            @Override public void event(EventType type, int param) { }
        };
        game = new Game(activity, ui, menu, (SoundHelper) field(activity, "soundHelper"),
                (GameLearning) field(activity, "m_gameLearning"));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * getDeclaredField looks only in target's own class, so a field inherited from a superclass
     * throws NoSuchFieldException.
     */
    static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    @SuppressWarnings("unchecked")
    private List<Node> nodes() throws Exception {
        // Returns the list object Game holds, not a copy, so a load that replaces the list is seen
        // only by calling again; shortOrBrokenRecords relies on this with assertSame.
        return (List<Node>) field(game, "nodes");
    }

    @SuppressWarnings("unchecked")
    private List<Link> links() throws Exception {
        return (List<Link>) field(game, "links");
    }

    private int countCross(Link... links) throws Exception {
        // checkCrossLine takes an ArrayList and a lock; the lock is passed as null, and the result
        // is read back from the countCross field the method sets.
        Method m = Game.class.getDeclaredMethod("checkCrossLine", ArrayList.class,
                java.util.concurrent.locks.ReentrantLock.class);
        m.setAccessible(true);
        // The links go in a fresh ArrayList, so Game's own links list is not involved.
        m.invoke(game, new ArrayList<>(Arrays.asList(links)), null);
        return (int) field(game, "countCross");
    }

    private void loadSaved(String record) {
        // commit writes before returning, so the record is stored before load(-10) reads the saved
        // state.
        prefs.edit().putString(Game.LAST_STATE_SAVED_DATA, record).commit();
        game.load(-10);
    }

    private static Link link(int n1, int n2, float x1, float y1, float x2, float y2) {
        return new Link(n1, n2, new Vector2D(x1, y1), new Vector2D(x2, y2));
    }

    private String linkPairs() throws Exception {
        StringBuilder s = new StringBuilder();
        // Gives, for example, "0-2 2-1 1-3h" when the last of three links is hidden; trim drops
        // the trailing space.
        for (Link l : links()) s.append(l.n1).append('-').append(l.n2).append(l.visible ? " " : "h ");
        return s.toString().trim();
    }

    @Test
    public void loadReadsBundledLevelAndSavedStateWithHiddenParts() throws Exception {
        // Level 1 comes from the bundled levels: four nodes, five links and star times 20/10/5.
        game.load(1);
        assertEquals(4, nodes().size());
        assertEquals(0.1f, nodes().get(3).pos.x, 0f);
        assertEquals(-0.8f, nodes().get(3).pos.y, 0f);
        assertEquals("0-2 2-1 1-3 3-0 0-1", linkPairs());
        assertArrayEquals(new int[]{20, 10, 5}, (int[]) field(game, "starsTime"));
        // 0-2 crosses 1-3; the count is taken on load.
        assertEquals(1, field(game, "countCross"));

        // 3 nodes, 2 links, time 42, stars 30/15/8, level 9, node 2 hidden, link 1 hidden.
        loadSaved("3;0.0;0.0;1.0;0.0;0.5;1.0;2;0;1;1;2;42;30;15;8;9;1;2;1;1;");
        // Field order traced from the record: node count, then x;y per node, then link count and
        // node pairs 0-1 and 1-2, then time, three star times, level id, hidden node count with
        // its indexes, and hidden link count with its indexes.
        assertEquals(3, nodes().size());
        assertEquals(1.0f, nodes().get(2).pos.y, 0f);
        assertEquals("0-1 1-2h", linkPairs());
        assertFalse(nodes().get(2).visible);
        assertTrue(nodes().get(0).visible);
        assertEquals(42, field(game, "gameTime"));
        assertArrayEquals(new int[]{30, 15, 8}, (int[]) field(game, "starsTime"));
        assertEquals(9, field(game, "gameLevelId"));
    }

    @Test
    public void saveThenLoadGivesBackTheSameState() throws Exception {
        game.load(1);
        set(game, "gameTime", 37);
        set(game, "gameLevelId", 7);
        Method hide = Game.class.getDeclaredMethod("setVisible", int.class, boolean.class);
        hide.setAccessible(true);
        hide.invoke(game, 3, false);          // hides node 3 and its links 1-3, 3-0
        links().get(4).visible = false;       // and link 0-1 on its own

        game.save();                          // no running game: nothing is stored
        assertFalse(prefs.contains(Game.LAST_STATE_SAVED_DATA));
        set(game, "gameProcess", true);
        game.save();
        assertTrue(prefs.getBoolean(Game.LAST_STATE_SAVED, false));

        // Loading another level and zeroing time and level makes sure the values checked after
        // load(-10) come from the saved record and not from memory.
        game.load(2);
        set(game, "gameTime", 0);
        set(game, "gameLevelId", 0);
        game.load(-10);
        assertEquals(4, nodes().size());
        assertEquals(-0.5f, nodes().get(0).pos.x, 0f);
        assertEquals(-0.8f, nodes().get(3).pos.y, 0f);
        assertFalse(nodes().get(3).visible);
        assertEquals("0-2 2-1 1-3h 3-0h 0-1h", linkPairs());
        assertEquals(37, field(game, "gameTime"));
        assertEquals(7, field(game, "gameLevelId"));
        assertArrayEquals(new int[]{20, 10, 5}, (int[]) field(game, "starsTime"));
        // The crossing 1-3 is hidden now.
        assertEquals(0, field(game, "countCross"));
    }

    @Test
    public void shortOrBrokenRecords() throws Exception {
        game.load(1);
        List<Node> level1 = nodes();
        loadSaved("");
        assertSame("an empty record keeps the current level", level1, nodes());

        // Link 1-9 names a node out of range: parsing stops there, 0-1 is kept and the fields
        // after the links are still read.
        loadSaved("3;0;0;1;0;0;1;3;0;1;1;9;2;0;12;40;20;10;5;0;0");
        // The record has three link slots, 0-1, 1-9 and 2-0; reading stops at 1-9 so 2-0 is
        // dropped, yet time 12, stars 40/20/10 and level 5 are still read from their places after
        // all three slots.
        assertEquals(3, nodes().size());
        assertEquals("0-1", linkPairs());
        assertEquals(12, field(game, "gameTime"));
        assertEquals(5, field(game, "gameLevelId"));

        // Too few fields for three nodes: no nodes, no links are taken.
        loadSaved("3;0;0;1;1");
        // Three nodes need six numbers and only four follow the count, so both lists end up empty.
        assertEquals(0, nodes().size());
        assertEquals(0, links().size());
    }

    @Test
    public void crossingCount() throws Exception {
        // Three links through one point: every pair counts.
        assertEquals(3, countCross(link(0, 1, -1, 0, 1, 0), link(2, 3, -1, -1, 1, 1),
                link(4, 5, -1, 1, 1, -1)));
        // The lines meet just beyond the end of the second link: no crossing.
        assertEquals(0, countCross(link(0, 1, -1, 0, 1, 0), link(2, 3, 0, 0.1f, 0, 1)));
        // An end lying on the other link counts.
        assertEquals(1, countCross(link(0, 1, -1, 0, 1, 0), link(2, 3, 0, 0, 0, 1)));
        // Links sharing a node meet there but are never counted.
        assertEquals(0, countCross(link(0, 1, 0, 0, 1, 1), link(0, 2, 0, 0, 1, 0)));
        // A hidden link is not counted.
        Link hidden = link(2, 3, -1, -1, 1, 1);
        hidden.visible = false;
        // Both links would cross at the origin if both were visible.
        assertEquals(0, countCross(link(0, 1, -1, 1, 1, -1), hidden));
        // Vertical first, vertical second, and two parallel verticals.
        assertEquals(2, countCross(link(0, 1, 0, -1, 0, 1), link(2, 3, -1, 0, 1, 0),
                link(4, 5, 0.5f, -1, 0.5f, 1)));
    }

    @Test
    public void starsFromTimeThresholds() throws Exception {
        Method update = Game.class.getDeclaredMethod("updateGameInfo");
        update.setAccessible(true);
        set(game, "starsTime", new int[]{64, 32, 16});
        set(game, "gameLevelId", 3);
        // Each pair is a time and the stars expected with thresholds 64/32/16: 10 is under 16 for
        // 3, 16 itself gives only 2, 40 lies between 32 and 64 for 1, and 70 is over 64 for 0.
        int[][] timeStars = {{10, 3}, {16, 2}, {40, 1}, {70, 0}};
        for (int[] ts : timeStars) {
            set(game, "gameTime", ts[0]);
            update.invoke(game);
            // The pair the UI callback recorded must equal {time, stars} exactly.
            assertArrayEquals("time " + ts[0], ts, lastInfo);
            assertEquals(ts[1], field(game, "gameStars"));
        }
        // Relax mode: always 3 stars and no time.
        set(game, "gameLevelId", -5);
        // With level id -5, time is reported as -1 and stars as 3, whatever gameTime holds.
        update.invoke(game);
        assertArrayEquals(new int[]{-1, 3}, lastInfo);
        assertEquals(3, field(game, "gameStars"));
    }
}
