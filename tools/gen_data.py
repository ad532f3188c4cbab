#!/usr/bin/env python3
"""Writes every data pack of the game into src/main/resources: pack "/N" is the folder N, entry i
the file N/i; texts are lang0/<entry>, one string per line; art is blank. Run it after changing
the levels, texts or sounds below."""
import os, struct, zlib, shutil, sys

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
STATE_IDS = [0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18]
REACHABLE = [a for a in range(19) if a not in (4, 5)]
FULL = (0, 14, 16)          # levels with dialogue, QTE and skippable cinematic
W = lambda *v: b''.join(struct.pack('<H', x & 0xFFFF) for x in v)
H = lambda *v: b''.join(struct.pack('<h', x) for x in v)


def put(pack, entry, data):
    d = os.path.join(OUT, str(pack))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, str(entry)), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- text
def level_name(a):
    return {16: 'TUTORIAL', 17: 'TIME TRIAL', 18: 'SCORE TRIAL'}.get(
        a, 'LEVEL %d' % (STATE_IDS.index(a) + 1))

L = {0: 'SELECT', 1: 'OK', 2: 'BACK', 5: 'SKIP', 6: 'YES', 7: 'NO', 9: 'RETRY',
     14: 'SOUND', 19: 'ON', 20: 'OFF', 22: 'LOADING', 24: 'PRESS 5', 25: 'EXIT GAME?',
     26: 'CONTINUE?', 27: 'LEGAL TEXT', 28: 'CREDITS', 29: 'TO CONTINUE', 30: 'GAME OVER',
     31: 'MAIN MENU', 33: 'NEW GAME', 35: 'MORE GAMES', 36: 'MORE GAMES', 38: 'SETTINGS',
     39: 'HELP', 41: 'ABOUT', 43: 'EXIT', 45: 'LEVEL SELECT', 46: 'AWARDS', 47: 'COMICS',
     48: 'PRESS 5 TO START', 49: 'MORE GAMES', 50: 'MORE GAMES', 51: 'MORE GAMES',
     52: 'STAT 1', 53: 'STAT 2', 54: 'ARMOR', 66: 'RESET DATA', 68: 'OPTION 2',
     69: 'RESET ALL DATA?', 70: 'DATA RESET', 71: 'OVERWRITE SAVED GAME?',
     72: 'ALL LEVELS OPEN', 73: 'CHEAT ON', 74: 'ALL COMICS OPEN', 75: 'PAUSED',
     77: 'CONTINUE', 78: 'RESUME', 80: 'QUIT TO MENU?', 122: 'ABOUT VERSION %s0 %s1',
     165: 'TARGET 32', 166: 'TARGET 31', 176: 'TARGET 28', 177: 'TARGET 27',
     178: 'TARGET 25', 179: 'TARGET 18', 180: 'TARGET 30', 181: 'TARGET 33',
     183: 'ACHIEVEMENT', 300: 'UPGRADE', 303: 'TALLY REWARD', 304: 'COUNT:',
     331: 'TIME TRIAL', 332: 'SCORE TRIAL', 333: 'EXTRAS', 334: 'TUTORIAL',
     335: 'BEST SCORE', 336: 'SCORE', 337: 'BEST TIME', 338: 'TIME', 339: 'FAILED',
     340: 'PLAYER', 341: 'PLAYER', 348: 'STAT 1 TIP', 349: 'STAT 2 TIP', 350: 'ARMOR TIP',
     351: 'RECORDS', 379: 'KILL REWARD', 380: 'SPEED REWARD', 381: 'EXTRA REWARD',
     382: 'CHAIN REWARD', 383: 'PLAY TUTORIAL?', 396: 'COMBO'}
for i in range(5):
    L[125 + i] = 'COMBO %d' % (i + 1)
for a in REACHABLE:
    L[130 + a] = level_name(a)
    L[274 + a] = level_name(a) + ' BRIEFING'
    L[305 + a] = level_name(a) + ' INFO'
for i in range(9):
    L[156 + i] = 'ENEMY %d' % (i + 1)
    L[387 + i] = 'EXTRAS INFO %d' % (i + 1)
names = [184, 186, 188, 190, 192, 194, 196, 198, 200, 204, 206, 210, 212, 214]
for i, n in enumerate(names):
    L[n] = 'AWARD %d' % (i + 1)
    L[n + 1] = 'AWARD %d INFO' % (i + 1)
for i in range(28):
    L[218 + i] = 'COMIC %d' % (i + 1)
    L[246 + i] = 'COMIC %d INFO' % (i + 1)
for s in range(6):
    L[342 + s] = '%d STAR%s' % (s, '' if s == 1 else 'S')
for p in range(10):
    L[355 + 2 * p] = 'HELP PAGE %d' % (p + 1)
    L[356 + 2 * p] = 'HELP TEXT %d' % (p + 1)
common = ''.join(L.get(i, 'TEXT %d' % i) + '\n' for i in range(400)).encode('utf-8')

if os.path.isdir(OUT):
    for n in os.listdir(OUT):
        shutil.rmtree(os.path.join(OUT, n))
put('lang0', 0, common)
put('lang0', 1, common)
for a in range(19):
    lines = ''
    if a in FULL:
        lines = level_name(a) + ' DIALOGUE\nQTE SUCCEEDED\nQTE FAILED\n'
    put('lang0', 2 + a, lines.encode('utf-8'))
put(1, 0, common)          # /1 is read as a text range (entry 0 = ids 0.., entry 1 = ids 400..)
put(1, 1, b'')

# ---------------------------------------------------------------- sprites, palette, sounds
put(0, 0, b'')             # sound engine pack: nothing to play
put(2, 0, W(0))            # shared font palette: no colours
for e in range(1, 4):
    put(2, e, b'')         # three fonts, blank
midi = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 12)
        + bytes([0, 0x90, 60, 64, 0x60, 0x80, 60, 64, 0, 0xFF, 0x2F, 0]))
for e in range(18):
    put(3, e, midi)
for e in range(2):
    put(4, e, b'')
for e in range(9):
    put(5, e, b'')
# type-16 loading-screen row for every level: w5 = level, w6..w14 = columns (artwork anim 0)
put(5, 9, b''.join(W(16, 0, 0, 0, 10, a, *[0] * 9) for a in range(19)))
put(5, 10, b'')            # entity table: no records


def png(w, h, rgb):
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

put(6, 0, png(240, 320, (16, 32, 64)))    # title background
put(6, 1, png(8, 8, (255, 200, 0)))       # arrow
for e in range(14):
    put(7, e, b'')
for e in range(44):
    put(8, e, b'')
for e in range(4):
    put(9, e, b'')
for pack, count in zip((10, 11, 12, 13), (8, 3, 6, 3)):
    for e in range(count):
        put(pack, e, b'')   # character module maps: none

# ---------------------------------------------------------------- levels
COLS, ROWS, FLOOR = 50, 30, 17       # rows 0..16 wall (tile 1), rows 17..29 floor (tile 0)
cells = [1 if r < FLOOR else 0 for r in range(ROWS) for c in range(COLS)]
MAP = [W(COLS, ROWS), W(*cells), bytes(COLS * ROWS), bytes([0x0A])]  # tile 0: 0, tile 1: 0x2|0x8
ZY, ZH = FLOOR * 11, (ROWS - FLOOR) * 11


# Zone record (type 4, a battle zone): w1 id, w2/w3 top-left px, params [cinematic id, command-100 form,
# width, height, 0 x 10]. The player entering the rectangle starts the zone (the camera stays inside it);
# once no living enemy stands in it, Actor runs command 120, which starts the cinematic and removes it.
def zone(ident, x, width, cin, form):
    return W(4, ident, x, ZY, 14, cin, form, width, ZH, *[0] * 10)


def key(tick, *cmds):
    return H(tick) + bytes([len(cmds)]) + b''.join(cmds)

op60 = lambda j, k, l: bytes([60]) + H(j, k, l)     # event 111: dialogue line 400+j
op63 = lambda e, a, b, c: bytes([63]) + H(e, a, b, c)          # any event
op67 = lambda j, k: bytes([67]) + H(j, k)                      # event 121: transition


def cinematics(cins):
    head = bytes([len(cins)]) + b''.join(H(cid) + b'\x01' for cid, _ in cins)
    return head + b''.join(b'\x01\x00' + H(len(keys)) + b''.join(keys) for _, keys in cins)


def next_level(a):
    p = STATE_IDS.index(a)
    if p < 10:
        return STATE_IDS[p + 1], 1
    return {10: (51, 0), 11: (50, 0), 12: (0, 1), 13: (50, 0), 14: (14, 0),
            15: (17, 1), 16: (18, 1)}[p]

# Every level: player (type 5, id 1), enemy (type 25, id 2), zone 9 -> background cinematic 1 (opens
# the screen, command 144 lets the camera follow the player, 139 0 then 1 sets the camera's right
# limit to the map width), zone 12 -> cinematic 6 (closes it, then event 114). Full levels add the
# screen-wide zone 10 around the enemy -> skippable cinematic 2 (dialogue line 400) once the enemy is
# beaten, and zone 11 -> cinematic 3 (QTE on digit 5; 4 success, 5 failure). Walking right reaches
# the zones one after another.
for a in REACHABLE:
    j, k = next_level(a)
    # units carry 30 params, all 0 (the HUD's boss bar reads the target's params[8] for its colours)
    ents = W(5, 1, 30, 260, 30, *[0] * 30) + W(25, 2, 180, 260, 30, *[0] * 30) + zone(9, 0, 80, 1, 1)
    if a < 16:      # story levels: comics (type 11, ids 3 and 4) number params[0], 0-27 each once
        ents += W(11, 3, 60, 260, 1, STATE_IDS.index(a)) + W(11, 4, 120, 260, 1, STATE_IDS.index(a) + 14)
    # the last story level (the one going to the ending, 51) checks the end-of-story awards (147)
    end = [op63(147, 0, 0, -1)] if j == 51 else []
    cins = [(1, [key(0, op67(1, 1), op63(144, 1, -1, -1), op63(139, 0, -1, -1), op63(139, 1, -1, -1))]),
            (6, [key(0, op67(0, 1)), key(15, *end + [op63(114, j, k, -1)])])]
    if a in FULL:
        ents += zone(10, 100, 240, 2, 1000) + zone(11, 360, 30, 3, 0)
        cins[1:1] = [(2, [key(0, op60(0, 0, 0)), key(75)]),
                     (3, [key(0, op63(127, 5, 0, -1)), key(45, op63(128, 4, 5, -1))]),
                     (4, [key(0, op60(1, 0, 0)), key(5)]),
                     (5, [key(0, op60(2, 0, 0)), key(5)])]
    ents += zone(12, 440, 60, 6, 0)
    pack = 14 + a
    for e, data in enumerate(MAP + [ents, cinematics(cins)]):
        put(pack, e, data)
