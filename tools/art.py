"""Art resources: /b1.bin (the font and 33 sprite sheets), /a.bin (the 40 animation sets), the menu
background, logo and splash (/menu_bg.gli, /logo.gli, /splash.gli) and the tile layers of the three
map types (/mp_0.bin .. /mp_2.bin). Plain placeholders: flat coloured shapes."""
import struct

import text
from gen import animation, chunk_table, write

CHUNKS = 34
SETS = 40
FRAMES = 64  # every set has at least this many frames and sequences

# colour indices of a sprite palette: 0 transparent, 1 main, 2 dark, 3 light, 4 white, 5 black
CLEAR, MAIN, DARK, LIGHT, WHITE, BLACK = range(6)
HUES = [(220, 40, 40), (40, 170, 60), (50, 90, 220), (240, 200, 30),
        (160, 60, 200), (30, 190, 200), (240, 120, 20), (230, 80, 160)]


def argb(rgb):
    return 0xff000000 | rgb[0] << 16 | rgb[1] << 8 | rgb[2]


def mix(rgb, to, f):
    return tuple(int(c + (t - c) * f) for c, t in zip(rgb, to))


def palette(rgb):
    return [0, argb(rgb), argb(mix(rgb, (0, 0, 0), 0.5)), argb(mix(rgb, (255, 255, 255), 0.5)),
            0xffffffff, 0xff000000]


def shape(w, h, f):
    """A module whose pixel x, y has colour index f(x, y)."""
    return (w, h, bytes(f(x, y) for y in range(h) for x in range(w)))


def disc(d, colour=MAIN, border=DARK):
    def f(x, y):
        r2 = (2 * x + 1 - d) ** 2 + (2 * y + 1 - d) ** 2
        return CLEAR if r2 > d * d else border if r2 > (d - 2) ** 2 else colour
    return shape(d, d, f)


def box(w, h, colour=MAIN, border=DARK):
    return shape(w, h, lambda x, y: border if x in (0, w - 1) or y in (0, h - 1) else colour)


def diamond(w, h, colour=MAIN):
    return shape(w, h, lambda x, y: colour if abs(2 * x + 1 - w) * h + abs(2 * y + 1 - h) * w <= w * h
                 else CLEAR)


def arrow(w, h, right):
    # a triangle pointing right (or left), as wide as w, h rows high
    def f(x, y):
        tip = x if not right else w - 1 - x
        return MAIN if abs(2 * y + 1 - h) <= (2 * tip + 1) * h // w else CLEAR
    return shape(w, h, f)


def ellipse(w, h, colour=MAIN, border=DARK):
    # a disc flattened as the ground is drawn: w wide, h high
    def f(x, y):
        r = ((2 * x + 1 - w) * h) ** 2 + ((2 * y + 1 - h) * w) ** 2
        return CLEAR if r > (w * h) ** 2 else border if r > ((w - 3) * h) ** 2 else colour
    return shape(w, h, f)


def burst(d):
    # a star of eight points, d across
    def f(x, y):
        u, v = abs(2 * x + 1 - d), abs(2 * y + 1 - d)
        return WHITE if u + v <= d // 3 else LIGHT if min(u, v, abs(u - v)) <= 2 and max(u, v) < d else CLEAR
    return shape(d, d, f)


def ball(d, sx, sy):
    # a ball with a light spot at sx, sy: drawn in turn, the spots make it roll
    base = disc(d)[2]
    return shape(d, d, lambda x, y: LIGHT if base[y * d + x] == MAIN and abs(x - sx) + abs(y - sy) <= 1
                 else base[y * d + x])


# Modules of every sprite sheet (chunks 1..33): name -> module. Their order is their index.
SPRITES = [
    ("square", box(8, 8)), ("disc", disc(10)), ("diamond", diamond(10, 10)), ("wide", box(16, 6)),
    ("tall", box(6, 16)), ("panel", box(12, 12, LIGHT)), ("triangle", arrow(10, 10, False)),
    ("ring", disc(12, CLEAR)), ("disc6", disc(6)), ("disc3", disc(3, LIGHT, LIGHT)),
    ("gem", diamond(10, 12, LIGHT)), ("gem_narrow", diamond(6, 12, LIGHT)),
    ("gem_thin", box(2, 12, LIGHT, LIGHT)), ("shadow", box(10, 3, DARK, DARK)),
    ("wing", box(8, 3, DARK, DARK)), ("sparkle", diamond(5, 5, WHITE)),
    ("face", disc(14, WHITE, DARK)), ("face_alarm", disc(14, MAIN, BLACK)), ("hand", box(3, 3, BLACK, BLACK)),
    ("ball0", ball(12, 3, 3)), ("ball1", ball(12, 8, 3)), ("ball2", ball(12, 8, 8)), ("ball3", ball(12, 3, 8)),
    ("ball_squashed", shape(14, 10, lambda x, y: disc(14)[2][(y + 2) * 14 + x])),
    ("arrow_right", arrow(7, 9, True)), ("arrow_left", arrow(7, 9, False)),
    ("ok", disc(9, LIGHT, DARK)), ("back", shape(9, 9, lambda x, y: DARK if abs(x - y) <= 1 or abs(x + y - 8) <= 1
                                                 else CLEAR)),
    ("yes", diamond(9, 9, LIGHT)), ("pause", shape(9, 9, lambda x, y: DARK if x in (1, 2, 6, 7) else CLEAR)),
    # the goal's pad and flag, the trigger's plate, the actor and its explosion
    ("pad", ellipse(22, 11, LIGHT)), ("pad_in", ellipse(12, 6, WHITE, MAIN)), ("pole", box(2, 16, BLACK, BLACK)),
    ("flag", arrow(8, 7, True)), ("plate", diamond(22, 11, MAIN)), ("plate_in", diamond(12, 6, WHITE)),
    ("body", box(10, 12, MAIN, BLACK)), ("burst", burst(14)), ("burst_big", burst(22)),
]
# Only the HUD sheet (chunk 2) holds the icons, and only the menu sheet (chunk 3) the big modules:
# the backdrop and the boxes.
ICONS = [
    ("icon_coin", disc(12, MAIN, DARK)), ("icon_gem", diamond(12, 12, MAIN)), ("icon_ball", ball(12, 4, 4)),
    ("icon_star", shape(12, 12, lambda x, y: MAIN if abs(x - 5.5) < 2 or abs(y - 5.5) < 2 else CLEAR)),
]
MENU = [("backdrop", disc(96, LIGHT, DARK))] + [("box%d" % i, box(72, 24, c, DARK))
                                                 for i, c in enumerate((LIGHT, MAIN, WHITE, LIGHT))]
GENERIC = ["square", "disc", "diamond", "wide", "tall", "panel", "triangle", "ring"]


def sheet(chunk):
    return SPRITES + (ICONS if chunk == 2 else []) + (MENU if chunk == 3 else [])


def index(chunk, name):
    return [n for n, m in sheet(chunk)].index(name)


def hues(chunk):
    # chunk 2 holds the HUD icons (palettes 0..2), chunk 3 the menu art drawn on orange
    order = {2: (3, 1, 0, 2), 3: (2, 1, 0, 4)}.get(chunk)
    if chunk == 1:
        # the ball's chunk: palettes 0 plain, 1 dark, 2 light, the brightness of the cell it is on
        ball = HUES[1]
        return [ball, mix(ball, (0, 0, 0), 0.35), mix(ball, (255, 255, 255), 0.35), HUES[2]]
    return [HUES[i] for i in order] if order else [HUES[(chunk + 3 * p) % 8] for p in range(4)]


def sprite_chunk(chunk):
    return animation(1, [palette(h) for h in hues(chunk)], [m for n, m in sheet(chunk)])


def centred(chunk, name, dx=0, dy=0):
    """A part (module, flags, dx, dy) of the named module, centred on the drawing point moved by
    dx, dy."""
    w, h, pix = sheet(chunk)[index(chunk, name)][1]
    return (index(chunk, name), 0, dx - w // 2, dy - h // 2)


def at(chunk, name, dx, dy):
    """A part of the named module with its top left corner at dx, dy."""
    return (index(chunk, name), 0, dx, dy)


def anim_set(chunk, frames, sequences):
    """readAnimation's layout of one set drawing the modules of the b1 chunk."""
    out = struct.pack(">h", chunk) + bytes(4)
    modules = sheet(chunk)
    out += struct.pack(">H", len(modules))
    for name, (w, h, pix) in modules:
        out += struct.pack(">BBBB", 0, 0, w, h)
    out += struct.pack(">H", len(frames))
    for parts in frames:
        out += struct.pack(">BBB", 0, 0, len(parts))
        out += b"".join(struct.pack(">BBbb", *p) for p in parts)
    out += struct.pack(">H", len(sequences))
    for seq in sequences:
        out += struct.pack(">BB", 0, len(seq)) + b"".join(struct.pack(">BB", f, d) for f, d in seq)
    return out


def chunk_of(set_id):
    # sets 0 and 2: menu cursor sheet, 1: HUD icons, 3 and 28: menu art (these chunks stay loaded);
    # the level sets 4..39 draw the level chunks 4..33.
    return {0: 1, 1: 2, 2: 1, 3: 3, 28: 3}.get(set_id, 4 + (set_id - 4) % 30)


def make_set(s):
    c = chunk_of(s)
    frames = [[centred(c, GENERIC[k % len(GENERIC)])] for k in range(FRAMES)]
    seqs = [[(k, 2)] for k in range(FRAMES)]
    if s == 0:
        # the menu cursor: a ball beside the row, level with its text (sequence 1 rolls, 56
        # bounces, 61 squashes); sequence 41 is the ball icon in the round corners
        for k in range(FRAMES):
            frames[k] = [centred(c, "ball%d" % (k % 4), 0, 4)]
        for k, dy in ((56, 2), (57, 0), (58, -2)):
            frames[k] = [centred(c, "ball0", 0, dy)]
        frames[61] = [centred(c, "ball_squashed", 0, 5)]
        frames[41] = [centred(c, "ball0", 0, -2)]
        seqs[1] = [(1, 3), (2, 3), (3, 3), (4, 3)]
        seqs[56] = [(0, 2), (56, 2), (57, 2), (58, 3), (57, 2), (56, 2)]
        seqs[61] = [(0, 3), (61, 4), (0, 3)]
    elif s == 1:
        # the HUD slot icons, 12 x 12 from 10 left of the drawing point: clear of the count the HUD
        # draws right-aligned beside it, and inside the screen in the results' rows (drawn at x 8)
        # (drawn in palettes 0..2)
        icons = ["icon_coin", "icon_ball", "icon_gem", "icon_star"]
        frames = [[at(c, icons[k % 4], -10, 2)] for k in range(FRAMES)]
        frames[3] = [at(c, "icon_coin", -10, 2), at(c, "sparkle", -3, 3)]
        frames[7] = [at(c, "icon_gem", -10, 2), at(c, "sparkle", -3, 3)]
        seqs[2] = [(0, 8), (3, 4)]
        seqs[6] = [(2, 8), (7, 4)]
    elif s == 3:
        # the backdrop, the HUD widget's sign in the middle of the screen before play (sequence
        # 1), the soft key marks (3 + i: 0 select, 1 back, 2 yes, 3 pause, 4 next) in the bottom
        # corners, and the arrows beside a value (7 right, 8 left)
        frames[0] = [centred(c, "backdrop")]
        frames[1] = [centred(c, "box2")]
        frames[2] = [centred(c, "box2"), centred(c, "ball0", -24), centred(c, "ball0", 24)]
        seqs[1] = [(1, 8), (2, 8), (1, 8), (2, 8)]
        for i, name in enumerate(("ok", "back", "yes", "pause")):
            frames[3 + i] = [centred(c, name, 0, -5)]
        frames[7] = [at(c, "arrow_right", 0, -2)]
        frames[8] = [at(c, "arrow_left", 0, -2)]
    elif s == 28:
        # the boxes under the help rows (5 + row) and in the middle of the screen (5 + mode)
        for i in range(4):
            frames[5 + i] = [centred(c, "box%d" % i), centred(c, "disc6", -30), centred(c, "disc6", 30)]
    elif s == 17:
        # an effect that catches the ball: flying (29), carrying it off (30), vanishing (31)
        for k, wy in ((29, -6), (32, -1)):
            frames[k] = [centred(c, "wing", -8, wy), centred(c, "wing", 8, wy), centred(c, "disc")]
        frames[30] = frames[29] + [centred(c, "square", 0, 8)]
        frames[33] = frames[32] + [centred(c, "square", 0, 8)]
        frames[31], frames[34], frames[35] = ([centred(c, n)] for n in ("disc", "disc6", "disc3"))
        seqs[29] = [(29, 3), (32, 3)]
        seqs[30] = [(30, 2), (33, 2)]
        seqs[31] = [(31, 3), (34, 3), (35, 3)]
    elif s == 23:
        # the clock in the HUD: the hand goes round the face (0); in the last ten seconds the
        # face flashes (1)
        for k in range(8):
            dx, dy = ((0, -4), (3, -3), (4, 0), (3, 3), (0, 4), (-3, 3), (-4, 0), (-3, -3))[k]
            frames[k] = [centred(c, "face", 4, 10), centred(c, "hand", 4 + dx, 10 + dy)]
        frames[8] = [centred(c, "face_alarm", 4, 10), centred(c, "hand", 4, 6)]
        seqs[0] = [(k // 4, 1) for k in range(32)]
        seqs[1] = [(8, 1), (8, 1), (0, 1), (0, 1)]
    elif s == 35:
        # a pick-up standing on its point: at rest (4), spinning in flight (5), its shadow (6),
        # sparkling when it lands (7), bouncing (10)
        for k, name in ((4, "gem"), (5, "gem_narrow"), (8, "gem_thin")):
            frames[k] = [centred(c, name, 0, -6)]
        frames[6] = [centred(c, "shadow")]
        frames[7] = [centred(c, "gem", 0, -6), centred(c, "sparkle", 3, -9)]
        for k, up in ((10, 6), (11, 3), (12, 1)):
            frames[k] = [centred(c, "gem", 0, -6 - up)]
        seqs[4] = [(4, 4)]
        seqs[5] = [(4, 2), (5, 2), (8, 2), (5, 2)]
        seqs[6] = [(6, 4)]
        seqs[7] = [(7, 3), (4, 3)]
        seqs[10] = [(10, 2), (11, 2), (12, 2), (4, 2), (12, 2), (4, 2)]
    elif s == 30:
        # the goal: a pad on the ground with a flag waving over it (sequence 1)
        for k, fy in ((40, -16), (41, -15)):
            frames[k] = [centred(c, "pad"), centred(c, "pad_in"), at(c, "pole", -1, -16), at(c, "flag", 1, fy)]
        seqs[1] = [(40, 6), (41, 6)]
    elif s == 12:
        # a trigger: a plate on the ground, its middle glowing (sequence 0)
        frames[40] = [centred(c, "plate")]
        frames[41] = [centred(c, "plate"), centred(c, "plate_in")]
        seqs[0] = [(40, 8), (41, 8)]
    elif s == 36:
        # the actor: a box with a face that bobs (sequence 0); it explodes (sequence 2) and leaves
        # a few bits behind
        for k, up in ((40, 0), (41, 1)):
            frames[k] = [centred(c, "body", 0, -6 - up), centred(c, "face", 0, -17 - up)]
        frames[42] = frames[40] + [centred(c, "sparkle", 0, -10)]
        frames[43] = [centred(c, "burst", 0, -10)]
        frames[44] = [centred(c, "burst_big", 0, -10)]
        frames[45] = [centred(c, "disc3", dx, dy - 4) for dx, dy in ((-9, 0), (8, -2), (-3, 3), (5, 4))]
        seqs[0] = [(40, 8), (41, 8)]
        seqs[2] = [(42, 3), (43, 3), (44, 4), (43, 2), (45, 2)]
    elif s == 22:
        # the coins: drawVisibleSprites shows frames 0..19 of this set in turn, so they spin
        for k in range(20):
            frames[k] = [centred(c, ("disc", "disc", "gem_narrow", "gem_thin", "gem_narrow")[k // 2 % 5], 0, -6)]
    return anim_set(c, frames, seqs)


def image(w, h, f, palettes):
    return animation(0, [[0] + [argb(c) for c in p] for p in palettes], [shape(w, h, f)])


def menu_bg():
    # one 128 x 149 image (drawBackground draws module i at y = i): bands, hills and a sun
    def f(x, y):
        if (x - 100) ** 2 + (y - 30) ** 2 < 15 ** 2:
            return 4
        if y > 110 + (x - 64) ** 2 // 160 - 12:
            return 5 if y % 6 else 6
        return 1 + min(y * 3 // 100, 2)
    night = [(20, 30, 80), (30, 50, 110), (40, 70, 140), (230, 230, 160), (30, 90, 50), (20, 60, 35)]
    day = [(60, 110, 200), (90, 140, 220), (120, 170, 235), (255, 230, 90), (60, 150, 60), (40, 110, 40)]
    dusk = [(90, 30, 60), (140, 50, 70), (190, 80, 70), (250, 200, 120), (70, 60, 40), (50, 40, 30)]
    return image(128, 149, f, [night, day, dusk])


def logo():
    # the title over black: a ball rolling onto a bar
    def f(x, y):
        if (x - 24) ** 2 + (y - 20) ** 2 < 18 ** 2:
            return 3 if (x - 18) ** 2 + (y - 14) ** 2 < 25 else 1
        if 44 <= x < 104 and 14 <= y < 28:
            return 2 if y < 21 else 4
        return 0
    return image(108, 40, f, [[(230, 60, 40), (250, 200, 40), (255, 255, 255), (240, 140, 30)],
                              [(40, 90, 220), (90, 220, 90), (255, 255, 255), (40, 160, 90)]])


def splash():
    # the full screen behind "press a key": sky, sun, a hill and the ball on it
    def f(x, y):
        hill = 100 + (x - 40) ** 2 // 90
        if (x - 40) ** 2 + (y - hill + 11) ** 2 < 11 ** 2:
            return 5
        if y >= hill:
            return 3 if (x // 8 + y // 8) % 2 else 4
        if (x - 100) ** 2 + (y - 28) ** 2 < 14 ** 2:
            return 2
        return 1
    return image(128, 149, f, [[(100, 170, 240), (255, 220, 60), (70, 160, 60), (50, 130, 50), (220, 50, 40)],
                               [(40, 40, 100), (230, 230, 200), (40, 80, 50), (30, 60, 40), (200, 40, 40)]])


# Map tiles: 128 frames of 8 x 8 per layer (a tile byte's low 7 bits), palettes 0..2 per map type
TILE_PALETTES = [
    # grass, sand, ice: each a day, a dusk and a night look
    [[(70, 160, 60), (50, 120, 45), (110, 200, 90), (140, 100, 60), (90, 60, 35), (240, 240, 240)],
     [(160, 120, 60), (120, 80, 45), (200, 160, 90), (110, 70, 90), (70, 40, 60), (250, 200, 150)],
     [(30, 70, 90), (20, 50, 70), (50, 100, 120), (60, 60, 100), (40, 40, 70), (200, 220, 255)]],
    [[(230, 200, 120), (200, 160, 90), (250, 230, 170), (160, 100, 50), (110, 70, 30), (90, 160, 230)],
     [(230, 150, 90), (190, 110, 60), (250, 190, 130), (140, 70, 60), (90, 40, 40), (250, 120, 80)],
     [(90, 80, 120), (70, 60, 100), (120, 110, 150), (60, 50, 70), (40, 30, 50), (150, 150, 220)]],
    [[(200, 230, 250), (150, 190, 230), (240, 250, 255), (100, 110, 140), (70, 80, 100), (60, 120, 220)],
     [(230, 200, 230), (190, 150, 200), (250, 230, 250), (120, 90, 120), (80, 60, 90), (200, 80, 160)],
     [(70, 100, 140), (50, 70, 110), (100, 130, 170), (40, 50, 70), (30, 35, 50), (120, 200, 250)]],
]
PATTERNS = [
    lambda x, y: 0,                          # flat
    lambda x, y: 1 if (x * 3 + y * 5) % 7 == 0 else 0,  # speckled
    lambda x, y: 1 if (x // 4 + y // 4) % 2 else 0,     # checked
    lambda x, y: 1 if y % 4 == 0 else 0,     # rows
    lambda x, y: 1 if x % 4 == 0 else 0,     # columns
    lambda x, y: 1 if x in (0, 7) or y in (0, 7) else 0,  # framed
    lambda x, y: 1 if (x + y) % 4 == 0 else 0,  # diagonal
    lambda x, y: 2 if x + y < 4 else 1 if x + y > 10 else 0,  # lit corner
]


def tile_layer(map_type, front):
    modules = []
    for t in range(128):
        pattern = PATTERNS[t % 8]
        shade = t // 8 % 4
        if front:
            # walls and posts over clear ground: even tiles are solid blocks, odd ones smaller
            # shapes, so the back layer shows around them
            solid = t % 2 == 0
            def f(x, y, p=pattern, s=shade, solid=solid):
                if not solid and not (2 <= x < 6 and 1 <= y < 7):
                    return 0
                return 6 if p(x, y) == 2 else 4 + (s + p(x, y)) % 2
        else:
            def f(x, y, p=pattern, s=shade):
                return (1, 2, 3, 2)[(s + p(x, y)) % 4] if p(x, y) != 2 else 6
        modules.append(shape(8, 8, f))
    palettes = [[0] + [argb(c) for c in p] for p in TILE_PALETTES[map_type]]
    return animation(2, palettes, modules)


def make():
    write("b1.bin", chunk_table([text.font_chunk()] + [sprite_chunk(c) for c in range(1, CHUNKS)]))
    out = struct.pack(">h", SETS)
    for s in range(SETS):
        body = make_set(s)
        out += struct.pack(">h", len(body)) + body
    write("a.bin", out)
    write("menu_bg.gli", menu_bg())
    write("logo.gli", logo())
    write("splash.gli", splash())
    for m in range(3):
        write("mp_%d.bin" % m, chunk_table([tile_layer(m, False), tile_layer(m, True)]))
