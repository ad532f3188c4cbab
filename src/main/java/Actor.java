/*
 * One thing in a level (the player, an enemy, the camera, an object, a battle zone, a ground
 * marker) and, in its statics, the world that holds them.
 *
 * Actors live in per-category linked lists, actorLists[n] chained through next: 0 the camera,
 * 1 units (player, enemies and other characters), 2 ground markers, 3 objects, 4 battle zones,
 * 5 templates from the system pack, 6 and 8 collision boxes, 9 camera walls. x, y and altitude
 * are 8.8 fixed point: y is the ground line and altitude the height above it. Bounds of lists 6
 * and 8 are screen pixels (baseBounds minus the scroll); other bounds are fixed-point world
 * boxes.
 *
 * The level's entity records build the actors (create), processActors moves them in
 * frameDelay-ms physics steps (the player by the keys, enemies toward the player, battle zones
 * that start their cinematic once cleared) and renderAll draws the map and every actor through
 * its TileLayer animation.
 */
import javax.microedition.lcdui.Graphics;

final class Actor {
    private static final int UNITS = 1;
    private static final int ZONES = 4;
    private static final int TEMPLATES = 5;
    /** An object whose params[0] is the comic number (0..27) that touching it collects. */
    private static final int COMIC = 11;

    // Behaviour states. The player's 101 (special move) and 102 (hurt) are also its animations.
    private static final int IDLE = 0;
    private static final int ACTIVE = 1;
    private static final int ATTACK = 2;
    private static final int DYING = 4;
    private static final int OVER = 5;
    private static final int HURT = 102;
    private static final int LEAVE = 125;

    // Codes of CinematicPlayer.isActionKey.
    private static final int KEY_UP = 513;
    private static final int KEY_DOWN = 32770;
    private static final int KEY_LEFT = 2052;
    private static final int KEY_RIGHT = 8200;
    private static final int KEY_JUMP = 1024;

    // Per physics step, 8.8 fixed point.
    private static final int WALK = 3 << 8;
    private static final int ENEMY_WALK = 2 << 8;
    private static final int JUMP = 10 << 8;
    private static final int GRAVITY = 1 << 8;
    private static final int REACH = 40 << 8;
    private static final int DEPTH = 12 << 8;

    int x;
    int y;
    int altitude;
    int z;
    int timer;
    int type;
    int subType;
    int variant;
    int id;
    int spriteId;
    int mapId;
    int groundId;
    int health;
    int maxHp;
    int energy;
    int state;
    int flags;
    /** 1 faces increasing x, -1 decreasing x; follows facingRight. */
    int facing = 1;
    int blinkTimer;
    int actionTimer;
    int speedX;
    /** Negative while rising. */
    int speedY;
    int mapX;
    int spawnLane;
    int bodyHeight;
    int param;
    int moveDir;
    int moveStep;
    /** Text id given by a script; the next physics step turns it into a bubble (bubbleTextId). */
    int dialogId = -1;
    int dialogMode;
    int bubbleTextId = -1;
    int bubbleSide;
    int bubbleTime;
    boolean frozen;
    boolean animPaused;
    boolean removed;
    boolean inactive;
    boolean offscreen;
    boolean disabled;
    boolean hideShadow;
    boolean locked;
    boolean stunned;
    boolean grounded;
    boolean facingRight = true;
    boolean ready;
    boolean enabled;
    int[] bounds = new int[4];
    int[] baseBounds = new int[4];
    int[] params;
    int[] script;
    TileLayer anim;
    Actor next;
    Actor child;
    private int list;

    static Actor[] actorLists = new Actor[10];
    static Actor target;
    static Actor activeZone;
    static Actor warningActor;
    static Actor currentGround;
    static Actor respawnGround;
    static Actor linked;
    static int respawnX;
    static int respawnY;
    static int lives;
    static int startLives = 3;
    static int levelCounter;
    static int level;
    static int comboCount;
    static int comboTimer;
    static int levelKills;
    static int rewardCount;
    static int gaugeValue;
    static int levelTime;
    static int elapsedTimeMs;
    static int lastScore;
    static int lastTimeMs;
    /** Warning countdown (ms) started by the event a script queues in pendingEvent. */
    static int warningTimer;
    static int pendingEvent;
    static int frameDelay = 60;
    static int physicsDelay;
    static int speedDivisor;
    static int gaugeTarget;
    static int activeBattlezone;
    static int exitMode;
    static int forcedValue;
    static boolean hidden;
    static boolean controlsLocked;
    static boolean cameraLocked;
    static boolean debugMode;
    static boolean allowPlacement;
    static boolean dying;
    static boolean instantDeath;
    static boolean missionFailed;
    static boolean fromExtras;
    static boolean forceMode;
    static boolean redirectAfterUpgrade;
    static boolean useSecondMessage;
    static boolean useThirdMessage;
    static Sprite[] spriteCache;
    static Sprite[] characterSprites = new Sprite[4];
    static boolean[] characterUsed = new boolean[4];
    static boolean[] characterHasMaps = new boolean[4];
    static Actor[] actorSlots = new Actor[44];
    static boolean[] slotActive = new boolean[44];
    static boolean[] slotVisible = new boolean[44];

    private static Sprite[] objectSprites = new Sprite[44];
    private static int physicsTime;
    private static boolean attackPressed;
    private static boolean started;
    private static int[] postedEvent;
    private static int popupText;
    private static int popupTime;
    private static int popupX;
    private static int popupY;

    // ---- creation and lists ----

    /** Takes a record {type, id, x, y, N, N params}; x and y are pixels. */
    void setParams(int[] record) {
        type = record[0];
        id = record[1];
        x = record[2] << 8;
        y = record[3] << 8;
        params = new int[record.length - 5];
        System.arraycopy(record, 5, params, 0, params.length);
    }

    void init() {
        maxHp = type == 5 ? 120 : isBossType(type) ? 100 : 30;
        health = maxHp;
        bodyHeight = 48 << 8;
        state = IDLE;
        removed = false;
    }

    static Actor create(int[] record) {
        Actor a = new Actor();
        a.setParams(record);
        a.init();
        a.placeBounds();
        insert(a, listFor(a.type));
        if (a.type == 5) {
            // Nothing else assigns the player: it is the level's type-5 record.
            CinematicPlayer.player = a;
            characterUsed[0] = true;
        }
        return a;
    }

    static void insert(Actor a, int list) {
        a.list = list;
        a.next = actorLists[list];
        actorLists[list] = a;
    }

    void remove() {
        removed = true;
        Actor prev = null;
        for (Actor a = actorLists[list]; a != null; prev = a, a = a.next) {
            if (a == this) {
                if (prev == null) {
                    actorLists[list] = next;
                } else {
                    prev.next = next;
                }
                break;
            }
        }
        // next is kept, so a loop over the list that removes the current actor goes on.
        if (target == this) {
            target = null;
        }
    }

    static Actor findById(int id) {
        for (int i = 0; i < actorLists.length; i++) {
            if (i == TEMPLATES) {
                continue;
            }
            for (Actor a = actorLists[i]; a != null; a = a.next) {
                if (a.id == id) {
                    return a;
                }
            }
        }
        return null;
    }

    static Actor findOfType(int id, int type) {
        for (int i = 0; i < actorLists.length; i++) {
            if (i == TEMPLATES) {
                continue;
            }
            for (Actor a = actorLists[i]; a != null; a = a.next) {
                if (a.id == id && a.type == type) {
                    return a;
                }
            }
        }
        return null;
    }

    /** Spawns a type at fixed-point x, y, with the parameters of its template, if any. */
    static void spawnAt(int type, int x, int y) {
        newActor(type, x, y);
    }

    /** Spawns a type at a random pixel point of the box, z pixels above the ground. */
    static void spawn(int type, int x1, int x2, int y1, int y2, int z) {
        Actor a = newActor(type, GameCanvas.randomInt(x1, x2) << 8, GameCanvas.randomInt(y1, y2) << 8);
        a.altitude = z << 8;
        warningActor = a;
    }

    private static Actor newActor(int type, int x, int y) {
        Actor a = new Actor();
        for (Actor t = actorLists[TEMPLATES]; t != null; t = t.next) {
            if (t.type == type) {
                a.params = t.params;
                break;
            }
        }
        a.type = type;
        a.x = x;
        a.y = y;
        a.init();
        insert(a, listFor(type));
        a.makeAnim();
        return a;
    }

    private static int listFor(int type) {
        switch (type) {
            case 3:
                return 0;
            case 2:
            case 5:
            case 6:
            case 13:
            case 18:
            case 24:
            case 25:
            case 27:
            case 28:
            case 30:
            case 31:
            case 32:
            case 33:
                return UNITS;
            case 19:
                return 2;
            case 4:
                return ZONES;
            case 7:
                return 6;
            case 9:
                return 8;
            case 10:
                return 9;
            default:
                return 3;
        }
    }

    /**
     * Collision boxes (lists 6 and 8) and camera walls (list 9) are params[0] x params[1] pixels
     * from x, y; a battle zone is params[2] x params[3] (params[0] and [1] are its cinematic);
     * any other actor's box is one screen from x, y.
     * List 6 and 8 boxes are kept in layer pixels and turned into screen pixels by
     * updateScreenPosition.
     */
    private void placeBounds() {
        int l = listFor(type);
        int w = l == 6 || l == 8 || l == 9 ? params[0] : l == ZONES ? params[2] : GameCanvas.width;
        int h = l == 6 || l == 8 || l == 9 ? params[1] : l == ZONES ? params[3] : GameCanvas.height;
        if (l == 6 || l == 8) {
            baseBounds[0] = GameCanvas.fromFixed(x);
            baseBounds[1] = GameCanvas.fromFixed(y);
            baseBounds[2] = baseBounds[0] + w;
            baseBounds[3] = baseBounds[1] + h;
        } else {
            bounds[0] = x;
            bounds[1] = y;
            bounds[2] = x + (w << 8);
            bounds[3] = y + (h << 8);
        }
    }

    private void makeAnim() {
        Sprite s = type == 5 ? characterSprites[0] : objectSprites[type >= 0 && type < objectSprites.length ? type : 0];
        spriteId = type == 5 ? 0 : type;
        anim = new TileLayer(s, 0, 0);
        // Markers (grounds, zones, walls) stay without an animation.
        if (list == UNITS || list == 3 || list == 6 || list == 8) {
            anim.setTile(0, -1);
        }
    }

    private static boolean isEnemyType(int type) {
        return type == 6 || type == 28 || type == 31 || isBossType(type);
    }

    static boolean isBossType(int type) {
        return type == 18 || type == 25 || type == 27 || type == 30 || type == 32 || type == 33;
    }

    /** Units, whose own behaviour a cinematic track suspends with action 22. */
    static boolean isUnitType(int type) {
        return listFor(type) == UNITS;
    }

    // ---- level life cycle ----

    static void initLevel() {
        for (int i = 0; i < actorLists.length; i++) {
            if (i != TEMPLATES) {
                actorLists[i] = null;
            }
        }
        characterUsed = new boolean[4];
        characterHasMaps = new boolean[4];
        started = false;
        levelTime = 0;
        levelKills = 0;
        missionFailed = false;
        // Challenge levels end on the results screen (22) after the upgrade screen.
        redirectAfterUpgrade = CinematicPlayer.currentLevel == CinematicPlayer.levelIds[15]
                || CinematicPlayer.currentLevel == CinematicPlayer.levelIds[16];
    }

    static void loadObjectSprite(int i) {
        objectSprites[i] = new Sprite();
        objectSprites[i].load(GameCanvas.readPackEntry(i), 0);
    }

    static void loadCharacterSprite(int i) {
        characterSprites[i] = new Sprite();
        characterSprites[i].load(GameCanvas.readPackEntry(i), 0);
        characterHasMaps[i] = characterUsed[i];
    }

    /** Runs once the sprites are loaded: every level actor gets its animation. */
    static void prepareLevel() {
        for (int i = 1; i < actorLists.length; i++) {
            if (i == TEMPLATES) {
                continue;
            }
            for (Actor a = actorLists[i]; a != null; a = a.next) {
                a.makeAnim();
            }
        }
        respawnX = CinematicPlayer.player.x;
        respawnY = CinematicPlayer.player.y;
    }

    static void resetAll() {
        target = null;
        activeZone = null;
        warningActor = null;
        currentGround = null;
        respawnGround = null;
        comboCount = 0;
        comboTimer = 0;
        warningTimer = 0;
        pendingEvent = 0;
        physicsTime = 0;
        physicsDelay = 0;
        dying = false;
        instantDeath = false;
        activeBattlezone = 0;
        CinematicPlayer.battlezoneId = -1;
        // The banner slots start out busy with no text until they are cleared.
        CinematicPlayer.clearSlots();
    }

    static void releaseEntities() {
        for (int i = 0; i < actorLists.length; i++) {
            if (i != TEMPLATES) {
                actorLists[i] = null;
            }
        }
        resetAll();
    }

    static void releaseSprites() {
        objectSprites = new Sprite[44];
        characterSprites = new Sprite[4];
    }

    // ---- per frame ----

    /** Drops the actors command 142 marked with type -1. */
    static void removeMarkedActors() {
        for (int i = 0; i < actorLists.length; i++) {
            for (Actor a = actorLists[i]; a != null; a = a.next) {
                if (a.type == -1 && !a.removed) {
                    a.remove();
                }
            }
        }
    }

    static void processActors() {
        int t = GameCanvas.frameTime >> (speedDivisor > 0 ? 1 : 0);
        if (!started) {
            // lives carry over between levels through saveData[36], which startLives holds
            started = true;
            lives = startLives;
        }
        // Sampled once per frame: a frame may run no physics step at all.
        if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11)) {
            attackPressed = true;
        }
        if (pendingEvent != 0) {
            warningTimer = pendingEvent;
            pendingEvent = 0;
        }
        if (warningTimer > 0) {
            warningTimer -= t;
        }
        if (comboTimer > 0) {
            comboTimer -= t;
            if (comboTimer <= 0) {
                comboTimer = 0;
                comboCount = 0;
            }
        }
        levelTime += t;
        elapsedTimeMs = levelTime;
        lastTimeMs = levelTime;
        lastScore = levelKills;
        // the score challenge keeps its best score, which its results and the records show
        if (CinematicPlayer.currentLevel == CinematicPlayer.levelIds[16] && lastScore > CinematicPlayer.bestScore) {
            CinematicPlayer.bestScore = lastScore;
        }
        // The gauge refills toward gaugeTarget (1000 per bar).
        gaugeValue = gaugeValue < gaugeTarget && gaugeValue + t < gaugeTarget ? gaugeValue + t : gaugeTarget;

        physicsTime += t;
        while (physicsTime >= frameDelay) {
            physicsTime -= frameDelay;
            if (physicsDelay > 0) {
                physicsDelay--;
                continue;
            }
            for (int i = 1; i < actorLists.length; i++) {
                if (i == TEMPLATES) {
                    continue;
                }
                for (Actor a = actorLists[i]; a != null; a = a.next) {
                    a.step();
                }
            }
            updateBattlezone();
        }
        attackPressed = false;
        cameraLocked = activeBattlezone != 0;
        updateAnims(t);
        refreshView();
    }

    private static void updateAnims(int ms) {
        for (int i = 0; i < actorLists.length; i++) {
            if (i == TEMPLATES) {
                continue;
            }
            for (Actor a = actorLists[i]; a != null; a = a.next) {
                if (a.anim != null && !a.animPaused) {
                    a.anim.update(ms);
                }
            }
        }
    }

    /** One physics step. */
    private void step() {
        if (this == CinematicPlayer.player) {
            stepPlayer();
        } else if (list == UNITS && isEnemyType(type)) {
            stepEnemy();
        }
        if (altitude > 0 || speedY != 0) {
            altitude -= speedY;
            speedY += GRAVITY;
            if (altitude <= 0) {
                altitude = 0;
                speedY = 0;
            }
        }
        grounded = altitude == 0;
        if (speedX != 0) {
            move(speedX, 0);
            speedX = speedX * 3 / 4;
        }
        if (actionTimer > 0) {
            actionTimer -= frameDelay;
        }
        if (blinkTimer > 0) {
            blinkTimer -= frameDelay;
        }
        if (dialogId >= 0) {
            bubbleTextId = dialogId;
            bubbleTime = 3000;
            dialogId = -1;
        }
        mapX = x;
    }

    private void stepPlayer() {
        facing = facingRight ? 1 : -1;
        if (state == OVER) {
            return;
        }
        if (state == DYING) {
            if (actionTimer <= 0) {
                loseLife();
            }
            return;
        }
        // Command 137 leaves a lethal hit at 1 health and sets dying instead.
        if (health <= 0 || dying) {
            dying = true;
            setAction(DYING, 1);
            actionTimer = instantDeath ? 0 : 1500;
            return;
        }
        if ((state == ATTACK || state == HURT) && actionTimer <= 0) {
            setAction(IDLE);
        }
        if (state != IDLE || frozen || locked || stunned || controlsLocked) {
            return;
        }
        int dx = 0;
        int dy = 0;
        if (CinematicPlayer.isActionKey(KEY_LEFT)) {
            dx = -WALK;
            facingRight = false;
        } else if (CinematicPlayer.isActionKey(KEY_RIGHT)) {
            dx = WALK;
            facingRight = true;
        }
        if (CinematicPlayer.isActionKey(KEY_UP)) {
            dy = -WALK >> 1;
        } else if (CinematicPlayer.isActionKey(KEY_DOWN)) {
            dy = WALK >> 1;
        }
        facing = facingRight ? 1 : -1;
        move(dx, 0);
        move(0, dy);
        collectComics();
        if (altitude == 0 && CinematicPlayer.isActionKey(KEY_JUMP)) {
            speedY = -JUMP;
        }
        if (attackPressed) {
            attackPressed = false;
            attack();
        } else {
            anim.setTile(dx != 0 || dy != 0 ? 1 : 0, -1);
        }
    }

    /** Hits every enemy within reach in front of the player. */
    private void attack() {
        setAction(ATTACK, 1);
        actionTimer = 300;
        for (Actor e = actorLists[UNITS]; e != null; e = e.next) {
            int ahead = (e.x - x) * facing;
            if (isEnemyType(e.type) && e.health > 0 && ahead >= 0 && ahead <= REACH
                    && Math.abs(e.y - y) <= DEPTH && Math.abs(e.altitude - altitude) <= 32 << 8) {
                e.hurt(10, facing * (6 << 8), 0, true);
                target = e;
                comboCount++;
                comboTimer = 1500;
            }
        }
    }

    /** Takes every comic the player touches: its bit, a banner if it is new, and the save. */
    private void collectComics() {
        for (Actor c = actorLists[3]; c != null; c = c.next) {
            if (c.type != COMIC || Math.abs(c.x - x) > 16 << 8 || Math.abs(c.y - y) > DEPTH) {
                continue;
            }
            int bit = 1 << c.params[0];
            if ((CinematicPlayer.comicMask & bit) == 0) {
                CinematicPlayer.comicMask |= bit;
                int slot = CinematicPlayer.findFreeSlot();
                // a comic banner needs a free slot; the bit is kept without one
                if (slot >= 0) {
                    CinematicPlayer.unlockAchievement(CinematicPlayer.rewardBaseId + c.params[0], 0, slot);
                }
                CinematicPlayer.saveGameData();
            }
            c.remove();
        }
    }

    private void loseLife() {
        dying = false;
        instantDeath = false;
        lives--;
        if (lives > 0) {
            x = respawnX;
            y = respawnY;
            altitude = 0;
            resetMotion();
            currentGround = respawnGround;
            health = maxHp;
            blinkTimer = 2000;
            setAction(IDLE);
            return;
        }
        lives = 0;
        missionFailed = true;
        state = OVER;
        // The game-over screen (20) retries through loading type 3, which goes to targetState.
        CinematicPlayer.targetState = 14;
        CinematicPlayer.requestState(20);
    }

    private void stepEnemy() {
        Actor p = CinematicPlayer.player;
        if (state == DYING) {
            if (actionTimer <= 0) {
                remove();
            }
            return;
        }
        if (health <= 0) {
            setAction(DYING, 1);
            actionTimer = 800;
            levelKills++;
            CinematicPlayer.killCount++;
            // each defeated enemy gives one point to spend on the upgrade screen
            CinematicPlayer.bonusPoints++;
            return;
        }
        if (frozen || inactive) {
            return;
        }
        if (state == HURT) {
            if (actionTimer <= 0) {
                setAction(ACTIVE);
            }
            return;
        }
        if (state == LEAVE) {
            y -= ENEMY_WALK;
            if (offscreen) {
                remove();
            }
            return;
        }
        int dx = p.x - x;
        int dy = p.y - y;
        if (state == IDLE && Math.abs(dx) < GameCanvas.width << 8) {
            setAction(ACTIVE);
        }
        if (state != ACTIVE) {
            return;
        }
        facing = dx < 0 ? -1 : 1;
        if (Math.abs(dx) > REACH - (8 << 8)) {
            move(facing * ENEMY_WALK, 0);
        }
        if (Math.abs(dy) > DEPTH >> 1) {
            move(0, dy < 0 ? -ENEMY_WALK >> 1 : ENEMY_WALK >> 1);
        } else if (Math.abs(dx) <= REACH && actionTimer <= 0 && p.blinkTimer <= 0 && p.health > 0 && p.state != DYING) {
            p.hurt(8, facing * (6 << 8), 0, true);
            actionTimer = 1200;
        }
    }

    /** Moves by a fixed-point step unless the map (or, for the player, a list-8 box) stops it. */
    private void move(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return;
        }
        int px = GameCanvas.fromFixed(x + dx);
        int py = GameCanvas.fromFixed(y + dy);
        if (!CinematicPlayer.isWalkable(px, py) || CinematicPlayer.isBlocked(px, py)) {
            return;
        }
        if (this == CinematicPlayer.player) {
            int sx = px - TileLayer.layerState[1][12];
            int sy = py - TileLayer.getScrollY(1);
            if (CinematicPlayer.collidesWithActor(new int[] { sx - 8, sy - 4, sx + 8, sy }, true, this)) {
                return;
            }
        }
        x += dx;
        y += dy;
    }

    /**
     * A battle zone starts when the player walks into its rectangle, which holds the camera;
     * once no living enemy stands inside,
     * command 120 starts the zone's cinematic and removes it.
     */
    private static void updateBattlezone() {
        Actor p = CinematicPlayer.player;
        if (activeBattlezone == 0) {
            for (Actor zone = actorLists[ZONES]; zone != null; zone = zone.next) {
                if (zone.contains(p)) {
                    activeBattlezone = zone.id;
                    CinematicPlayer.battlezoneId = zone.id;
                    activeZone = zone;
                    return;
                }
            }
            return;
        }
        Actor zone = findOfType(activeBattlezone, 4);
        if (zone == null) {
            // command 158 removed it
            activeBattlezone = 0;
            activeZone = null;
            return;
        }
        for (Actor e = actorLists[UNITS]; e != null; e = e.next) {
            if (isEnemyType(e.type) && e.health > 0 && zone.contains(e)) {
                return;
            }
        }
        CinematicPlayer.executeCommand(120, -1, -1, -1, -1);
        activeZone = null;
    }

    private boolean contains(Actor a) {
        return a.x >= bounds[0] && a.x <= bounds[2] && a.y >= bounds[1] && a.y <= bounds[3];
    }

    static boolean isBattlezoneActive() {
        return activeBattlezone != 0;
    }

    static boolean hasWarning() {
        return warningTimer > 0;
    }

    /** Whether a fixed-point world point falls in the screen rectangle r {x, y, w, h}. */
    static boolean isInView(int x, int y, int[] r) {
        int sx = GameCanvas.fromFixed(x) - TileLayer.layerState[1][12];
        int sy = GameCanvas.fromFixed(y) - TileLayer.getScrollY(1);
        return sx >= r[0] && sx < r[0] + r[2] && sy >= r[1] && sy < r[1] + r[3];
    }

    // ---- view ----

    /** Places every actor on the screen after the scroll or the actors moved. */
    static void refreshView() {
        for (int i = 0; i < actorLists.length; i++) {
            if (i == TEMPLATES) {
                continue;
            }
            for (Actor a = actorLists[i]; a != null; a = a.next) {
                a.updateScreenPosition();
            }
        }
    }

    void updateScreenPosition() {
        int scrollX = TileLayer.layerState[1][12];
        int scrollY = TileLayer.getScrollY(1);
        int sx = GameCanvas.fromFixed(x) - scrollX;
        int sy = GameCanvas.fromFixed(y) - scrollY;
        offscreen = sx < 0 || sx > GameCanvas.width || sy < 0 || sy > GameCanvas.height;
        if (anim != null) {
            anim.offsetX = sx;
            anim.offsetY = sy - GameCanvas.fromFixed(altitude);
            anim.flags = facing < 0 ? 1 : 0;
        }
        if (list == 6 || list == 8) {
            bounds[0] = baseBounds[0] - scrollX;
            bounds[1] = baseBounds[1] - scrollY;
            bounds[2] = baseBounds[2] - scrollX;
            bounds[3] = baseBounds[3] - scrollY;
        }
        if (child != null) {
            child.updateScreenPosition();
        }
    }

    /**
     * Called on every cinematic step; processActors does not run in the cinematic phases, so
     * this keeps the actors the tracks move animated and in place.
     */
    static void updateDuringCinematic() {
        updateAnims(66);
        refreshView();
    }

    /** Syncs the camera actor with the layer scroll. */
    static void restoreCamera() {
        CinematicPlayer.camera.x = TileLayer.layerState[1][12] << 8;
        CinematicPlayer.camera.y = TileLayer.getScrollY(1) << 8;
    }

    /** Puts the layer scroll back where the camera actor is. */
    static void restoreScroll() {
        TileLayer.setScroll(1, GameCanvas.fromFixed(CinematicPlayer.camera.x), GameCanvas.fromFixed(CinematicPlayer.camera.y));
    }

    static void drawActors(int list) {
        if (hidden) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        for (Actor a = actorLists[list]; a != null; a = a.next) {
            if (a.anim == null) {
                continue;
            }
            if (list == UNITS && !a.hideShadow) {
                g.setColor(0x202020);
                g.fillArc(a.anim.offsetX - 12, a.anim.offsetY + GameCanvas.fromFixed(a.altitude) - 3, 24, 6, 0, 360);
            }
            if (a.blinkTimer > 0 && (System.currentTimeMillis() & 64L) != 0L) {
                continue;
            }
            a.anim.draw();
        }
    }

    /** The whole play field: map layer 1, then the actors, units last, then a popup. */
    static void renderAll() {
        Graphics g = GameCanvas.graphics;
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        TileLayer.drawLayer(g, 0, 0, 1);
        for (int i = 2; i < actorLists.length; i++) {
            if (i != TEMPLATES) {
                drawActors(i);
            }
        }
        drawActors(UNITS);
        if (popupTime > 0) {
            popupTime -= GameCanvas.frameTime;
            g.setColor(0xFFFFFF);
            g.drawString(GameCanvas.getText(popupText), popupX, popupY, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /** Shows text id for two seconds at x, y (bottom left); b and c are not used. */
    static void addPopup(int id, int b, int c, int x, int y) {
        popupText = id;
        popupTime = 2000;
        popupX = x;
        popupY = y;
    }

    /** Keeps the record; no event posted this way (only -11) has a known handler. */
    static void postEvent(int[] event) {
        postedEvent = event;
    }

    // ---- single actor ----

    void setAction(int action) {
        setAction(action, -1);
    }

    /**
     * Plays animation action, repeat times (-1 loops). 22 hands the actor to a cinematic track
     * and 23 gives it back to its own behaviour, which restarts from idle.
     */
    void setAction(int action, int repeat) {
        if (action == 22) {
            frozen = true;
            return;
        }
        if (action == 23) {
            frozen = false;
            if (health > 0) {
                state = IDLE;
            }
            return;
        }
        state = action;
        anim.setTile(action, repeat);
    }

    void setState(int s) {
        state = s;
    }

    int getX() {
        return GameCanvas.fromFixed(x);
    }

    void setX(int px) {
        x = px << 8;
    }

    void activate() {
        inactive = false;
        setState(ACTIVE);
    }

    /** Eases toward tx, ty by 1/ease of the distance (ease 1 jumps there). */
    void moveTo(int tx, int ty, int ease) {
        x += (tx - x) / ease;
        y += (ty - y) / ease;
    }

    /** Damage with a knock-back speed; react plays the hurt action. */
    void hurt(int dmg, int dx, int dy, boolean react) {
        damage(dmg);
        speedX = dx;
        if (dy != 0) {
            speedY = dy;
        }
        blinkTimer = 500;
        if (react && health > 0) {
            setAction(HURT, 1);
            actionTimer = 300;
        }
    }

    void damage(int dmg) {
        health -= dmg;
        if (health < 0) {
            health = 0;
        }
    }

    /** The player walks out to the right; called every frame while the level can be left. */
    void exitLevel() {
        controlsLocked = true;
        facingRight = true;
        facing = 1;
        move(WALK, 0);
        anim.setTile(1, -1);
    }

    void refreshPhysics() {
        altitude = 0;
        resetMotion();
        grounded = true;
        updateScreenPosition();
    }

    void resetMotion() {
        speedX = 0;
        speedY = 0;
        moveDir = -1;
        moveStep = 0;
    }

    void resetInput() {
        attackPressed = false;
        GameCanvas.clearKeys();
    }

    void resetLoad() {
        resetMotion();
        setAction(IDLE);
    }
}
