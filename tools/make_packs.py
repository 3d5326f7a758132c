#!/usr/bin/env python3
"""Writes the placeholder art and music and the data packs into src/main/resources.

Packs follow app/sprite/ResourceLoader: a count byte, then per entry a 20-byte name and
little-endian int offset and size (from the start of the file), then the entries.
Run from the project root: python3 tools/make_packs.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(w, h, color):
    """A w x h RGB PNG; color is an (r, g, b) or a function of (x, y) giving one."""
    rows = b"".join(b"\0" + b"".join(bytes(color(x, y) if callable(color) else color) for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def name(s):
    return s.encode().ljust(20, b"\0")


def shorts(*v):
    return struct.pack("<%dh" % len(v), *v)


def pack(entries):
    table = 1 + 28 * len(entries)
    head, body = bytes([len(entries)]), b""
    for n, data in entries:
        head += name(n) + struct.pack("<ii", table + len(body), len(data))
        body += data
    return head + body


def rects(n, rs):
    return name(n) + shorts(len(rs)) + b"".join(shorts(*r) for r in rs)


def frames(n, fs):
    """fs: per image frame, a list of pieces (rect index, x, y)."""
    return name(n) + shorts(len(fs)) + b"".join(bytes([len(f)]) + b"".join(shorts(*p) for p in f) for f in fs)


BODY, REACH, BOX = (-12, -48, 24, 48), (-36, -48, 48, 48), (-12, -8, 24, 8)


def actions(n, acts):
    """acts: per action (next animation, None to loop or False to hold the last frame, [(image, delay, attacking)])."""
    out = name(n) + shorts(len(acts))
    for i, (nxt, fs) in enumerate(acts):
        out += name("a%d" % i) + bytes([len(fs), nxt is None, 0, nxt or 0, nxt is not None and nxt is not False, 0])
        for image, delay, attacking in fs:
            out += bytes([image, delay]) + shorts(0, 0, *(REACH if attacking else BODY) + BOX)
    return out


def loop(image):
    return (None, [(image, 1, False)])


# Hero: image frames 0-29 are the body alone (4 lying), 30-57 the body with a fist.
HERO_FRAMES = [[(2, -24, -16)] if i == 4 else [(0, -12, -48)] + ([(1, -28, -36)] if i >= 30 else []) for i in range(58)]
HERO_ACTS = [loop(0), (None, [(0, 3, False), (1, 3, False)]),
             (0, [(56, 2, True), (57, 2, True), (56, 2, True)]), (0, [(3, 6, False)]), (0, [(4, 10, False)]),
             loop(0), (0, [(30, 20, False)]), (0, [(31, 8, False)]), (0, [(40, 50, False)]),
             (False, [(0, 1, False), (1, 1, False)]), loop(0), loop(0),
             (0, [(36, 2, True), (57, 2, True)]), (0, [(50, 3, True), (51, 3, True)]),
             (0, [(44, 2, True), (45, 2, True), (46, 2, True), (47, 2, True)]), (0, [(48, 3, True), (49, 3, True)]),
             (0, [(0, 30, False)]), (0, [(52, 3, True), (53, 3, True), (54, 3, True)]),
             (0, [(5, 8, False)]), (0, [(5, 8, False)])]
# Enemies: 0 stand, 1 walk, 2 and 3 blows, 4 hurt, 5 getting up, 6 down, 7 held.
ENEMY_FRAMES = [[(0, -12, -48)], [(0, -12, -48), (1, -28, -36)], [(2, -24, -16)]]
ENEMY_ACTS = [(1, [(0, 12, False)]), (None, [(0, 4, False), (0, 4, False)]),
              (0, [(0, 3, False), (1, 4, True), (0, 2, False)]), (0, [(0, 3, False), (1, 4, True), (0, 2, False)]),
              (0, [(0, 3, False), (0, 3, False)]), (0, [(0, 6, False)]), (5, [(2, 10, False), (2, 10, False)]), loop(0)]
FIGURE_RECTS = [(0, 0, 24, 48), (24, 0, 16, 8), (0, 0, 48, 16)]

SPRITES = {  # name: (colour, sheet size, rects, frames, actions)
    "hellboy": ((200, 40, 40), (48, 48), FIGURE_RECTS, HERO_FRAMES, HERO_ACTS),
    "daoju": ((250, 210, 40), (18, 18), [(0, 0, 8 + 2 * k, 8 + 2 * k) for k in range(6)],
              [[(k, -4 - k, -8 - 2 * k)] for k in range(6)], [loop(k) for k in range(6)]),
    "bullet1": ((250, 250, 250), (10, 6), [(0, 0, 10, 6)], [[(0, -5, -33)]], [loop(0), loop(0)]),
    "bao": ((255, 140, 0), (24, 24), [(0, 0, 24, 24)], [[(0, -12, -36)]], [(1, [(0, 2, False)] * 3), loop(0)]),
}
ENEMIES = ["jinv", "liumang", "shuaijiao", "wuti1", "nvrenzhe", "qigongshi", "heishoudang", "wuti2", "wuti3",
           "muotuo", "wuti4", "boss"]
for i, n in enumerate(ENEMIES):
    SPRITES[n] = ((40 + 17 * i, 90 + 13 * i, 230 - 15 * i), (48, 48), FIGURE_RECTS, ENEMY_FRAMES, ENEMY_ACTS)
# Kind 6's second blow is its heavy one, on image frames 14 and 15 (copies of the blow frame).
SPRITES["heishoudang"] = SPRITES["heishoudang"][:3] + (ENEMY_FRAMES + ENEMY_FRAMES[1:2] * 13,
                                                      ENEMY_ACTS[:3] + [(0, [(0, 3, False), (14, 3, True), (15, 3, True)])] + ENEMY_ACTS[4:])

# Per level: enemy types (type: sprite), then the queue of (type, subtype, x, foot y): three at
# the start, then waves within 200 px steps of reach, items (type 30) among them.
LEVELS = [
    ({1: "jinv", 2: "liumang", 5: "shuaijiao", 7: "wuti1"}, [1, 2, 1, 2, 1, 2, 1, 2, 5], (0, 2)),
    ({1: "jinv", 2: "liumang", 3: "nvrenzhe", 4: "qigongshi", 6: "heishoudang", 7: "wuti2"}, [1, 3, 2, 4, 1, 3, 2, 4, 6], (1, 4)),
    ({1: "jinv", 2: "liumang", 3: "nvrenzhe", 4: "qigongshi", 6: "heishoudang", 7: "wuti2"}, [3, 1, 4, 2, 6, 3, 4, 1, 6], (3, 5)),
    ({1: "jinv", 2: "shuaijiao", 3: "nvrenzhe", 4: "qigongshi", 6: "heishoudang", 7: "wuti3"}, [1, 3, 4, 2, 3, 1, 4, 6, 2], (0, 4)),
    ({1: "muotuo", 2: "liumang", 3: "nvrenzhe", 4: "qigongshi", 5: "shuaijiao", 6: "heishoudang", 7: "wuti4", 8: "boss"},
     [2, 3, 4, 5, 6, 1, 3, 5, 8], (1, 2)),
]
PLACES = [(170, 230), (200, 260), (230, 290), (320, 240), (380, 280), (440, 220), (520, 250), (580, 290), (640, 260)]
COLS, ROWS = 45, 20


def level_pack(n, types, queue, kinds):
    entries = [(40, 0, 30, 60, "hellboy", 0), (41, 0, 10, 40, "bullet1", 0), (42, 0, 10, 40, "bullet1", 0),
               (35, 0, 20, 40, "bao", 0)] + [(30, k, 12, 20, "daoju", k) for k in range(6)]
    entries += [(t, 0, 30, 60, s, 0) for t, s in sorted(types.items())]
    obl = bytes([len(entries)]) + b"".join(shorts(t, st) + bytes([ax, ay]) + name(s) + bytes([a]) for t, st, ax, ay, s, a in entries)
    spawns = [(t, 0) + PLACES[i] for i, t in enumerate(queue)] + [(30, kinds[0], 360, 270), (30, kinds[1], 560, 240)]
    spawns = spawns[:3] + sorted(spawns[3:], key=lambda s: s[2])
    spr = b"\0\0" + shorts(0, len(spawns), 0) + b"".join(
        shorts(x, y) + bytes([1]) + shorts(st) + bytes(26) + shorts(t) + bytes(9) for t, st, x, y in spawns)
    # Rows 0-12 are wall, 13-18 the street the figures walk on (striped so the scroll shows), 19 the curb.
    tile = lambda r, c: 1 if r < 12 else 2 if r == 12 else 4 if r == 19 else 3 + (c // 4) % 2
    cells = bytes(tile(r, c) for r in range(ROWS) for c in range(COLS))
    blocked = bytes(0 if 12 < r < 19 else 1 for r in range(ROWS) for c in range(COLS))
    level = b"\0\0\1" + name("tiles.til") + name("level%d.spr" % n) + bytes([1]) + shorts(ROWS, COLS) + b"\0\0" + cells + blocked
    shades = [(90, 60, 60), (130, 90, 70), (60, 60, 70), (80, 80, 90), (140, 140, 120)]
    tinted = [tuple(min(255, v + 12 * n) for v in s) for s in shades]
    tiles = name("tiles.bmp") + shorts(5) + b"".join(b"\0" + shorts(16 * i, 0) + bytes(4) for i in range(5))
    return pack([("level%d.map" % n, level), ("tiles.til", tiles), ("tiles.png", png(80, 16, lambda x, y: tinted[x // 16])),
                 ("npc.obl", obl), ("level%d.spr" % n, spr)])


def main():
    os.makedirs(OUT, exist_ok=True)
    write = lambda n, data: open(os.path.join(OUT, n), "wb").write(data)
    write("logo.png", png(120, 60, (180, 30, 30)))
    write("bbox.png", png(16, 16, (0, 0, 0)))
    write("Logo_176.png", png(176, 208, (180, 30, 30)))
    write("go.png", png(30, 20, (255, 220, 0)))
    write("portrait.png", png(90, 60, (200, 40, 40)))
    write("faces.png", png(19 * 8, 11, lambda x, y: (40 + 17 * (x // 19), 90 + 13 * (x // 19), 230 - 15 * (x // 19))))
    midi = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\0\xff\x2f\0"
    for i in range(1, 5):
        write("%d.mid" % i, midi)
    types = [1, 2, 3, 4, 5, 6, 7, 8, 30, 35, 40, 41, 42]
    hero = [("hellboy.exp", name("hellboy") + shorts(len(types), 2) + b"".join(shorts(t, 0) for t in types))]
    for n, (color, (w, h), rs, fs, acts) in SPRITES.items():
        hero += [(n + ".png", png(w, h, color)), (n + ".cmu", rects(n, rs)), (n + ".frm", frames(n, fs)),
                 (n + ".act", actions(n, acts))]
    write("hellboy.MID", pack(hero))
    for i, level in enumerate(LEVELS):
        write("level%d.MID" % (i + 1), level_pack(i + 1, *level))


main()
