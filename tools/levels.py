"""Level resources: /lvp0.bin .. /lvp5.bin (readLevelFile and loadData: two levels a file, level 11
alone in /lvp5.bin) and /p0.bin, /p1.bin (loadTileGrid: the tile grid of each level, seven levels a
file, chosen by chosenIndex = level - 1).

A level is drawn as a small map of characters, one a tile of 256 world units, x to the right and
y down the page:
    .  grass         ,  grass one step up (128 units)   ;  two steps up
    _  ice           :  sand (slows the ball)           #  wall (a blocked cell)
    (space) a hole   >  <  v  ^  ramps rising one step toward +x, -x, +y, -y
    -  a low wall (a quarter tile high: a hop clears it)
    =  a bridge: a hole with a layer patch over it (the ball rolls on the patch), drawn dark
and objects standing on grass (their cell is grass at height 0):
    S  the start (check point 0)   K  a check point   C  a coin   G  a gem   *  a star
    E  the goal    A  the actor (on a blocked cell)   a..f  a trigger of script 0..5
    o  scenery (a bush on a blocked cell)
"""
import struct

from gen import chunk_table, write

VERSION = 154
TILE = 256
STEP = 128
# kinds (a.bin set ids) of the level objects, as Cursor names them
COIN, GEM, STAR, GOAL, ACTOR, TRIGGER, BUSH = 22, 24, 26, 30, 36, 12, 5
# the map types of loadTileGrid: 38 grass, 39 sand, 40 ice (a level's "look" 0..2)
MAP_TYPES = (38, 39, 40)

# shapeCorners: corner heights 0..3 and the centre, per shape
SHAPES = [
    (0, 0, 0, 0, 0),                  # flat
    (0, STEP, STEP, 0, STEP // 2),    # rising toward +x
    (STEP, 0, 0, STEP, STEP // 2),    # rising toward -x
    (0, 0, STEP, STEP, STEP // 2),    # rising toward +y
    (STEP, STEP, 0, 0, STEP // 2),    # rising toward -y
]
RAMPS = {">": 1, "<": 2, "v": 3, "^": 4}
TYPES = {"_": 1, ":": 2}
HEIGHTS = {",": 1, ";": 2}

# Modules of the tile layers in /mp_N.bin (see tools/art.py): pattern + 8 * shade, where the back
# layer's patterns are 1 speckled (grass), 0 flat (ice), 6 diagonal (sand), 5 framed (a wall's top),
# 3 rows (a step between heights) and shades 2 light, 0 plain, 1 dark; the front layer's even
# modules are solid: 4 and 12 a cliff face toward +x and +y, 8 (flat, dark) the void below.
GROUND = {0: 1, 1: 0, 2: 6}
WALL_TOP, STEP_FACE = 5, 3 + 8
CLIFF, VOID = (4, 12), 8
LIGHT, PLAIN, DARK = 2, 0, 1

LEVELS = [
    # 1: the lessons: the triggers start the scripts of scriptData on the way to the goal
    dict(seconds=0, flags=0, map=[
        "##########",
        "#S.a..C..#",
        "#..C..b..#",
        "#.C......#",
        "#...c.d..#",
        "#..C...C.#",
        "#.e..f...#",
        "#....E.A.#",
        "##########",
    ]),
    # 2: a straight run with coins
    dict(seconds=0, flags=0, map=[
        "#########",
        "#S.C.C.C#",
        "#.......#",
        "#C.C.G..#",
        "#.......#",
        "#..E..A.#",
        "#########",
    ]),
    # 3: a hole to roll round, a rail along it
    dict(seconds=0, flags=0, rails=[[(3, 3), (3, 6)]], map=[
        "##########",
        "#S..C..C.#",
        "#.C......#",
        "#..   ...#",
        "#.C   .G.#",
        "#..   ...#",
        "#K...C...#",
        "#.E....A.#",
        "##########",
    ]),
    # 4: timed, up a ramp to a plateau
    dict(seconds=60, flags=2, map=[
        "##########",
        "#S.C.>,,,#",
        "#....>,C,#",
        "#.o..>,,,#",
        "#....#####",
        "#.C....G.#",
        "#E.A..C..#",
        "##########",
    ]),
    # 5: ice
    dict(seconds=0, flags=0, look=2, map=[
        "##########",
        "#S.______#",
        "#._C___C_#",
        "#.___o___#",
        "#.__C__G_#",
        "#.______.#",
        "#...E..A.#",
        "##########",
    ]),
    # 6: sand and bushes
    dict(seconds=0, flags=0, look=1, map=[
        "##########",
        "#S..::::C#",
        "#.o.::::.#",
        "#.C.:G::.#",
        "#...::::.#",
        "#.o.C..o.#",
        "#..*.E.A.#",
        "##########",
    ]),
    # 7: timed, a narrow bridge over the void
    dict(seconds=75, flags=2, map=[
        "##########",
        "#S.C.....#",
        "#..   C..#",
        "#K.   ...#",
        "#..  .G..#",
        "#.C .  ..#",
        "#..  ..E.#",
        "#.......A#",
        "##########",
    ]),
    # 8: two steps up
    dict(seconds=0, flags=0, map=[
        "###########",
        "#S.C.>,,);#",
        "#....>,C);#",
        "#.G..>,,);#",
        "#....######",
        "#C.*.....C#",
        "#..E.A....#",
        "###########",
    ]),
    # 9: timed, everything: a low wall to hop or go round, a bridge to the gem
    dict(seconds=90, flags=2, rails=[[(2, 4), (6, 4)]], map=[
        "###########",
        "#S.C.__C..#",
        "#.o..__.:.#",
        "#--C.__.:.#",
        "#.........#",
        "#K.==G. .C#",
        "#..  .  ..#",
        "#.*.E..A..#",
        "###########",
    ]),
    # 10: the ending (a cutscene over a plain field)
    dict(seconds=0, flags=0, map=[
        "##########",
        "#S.......#",
        "#..o..o..#",
        "#........#",
        "#.o..A.o.#",
        "#........#",
        "##########",
    ]),
    # 11: the extra level
    dict(seconds=0, flags=0, look=2, map=[
        "##########",
        "#S.C.C.C.#",
        "#.G.___.G#",
        "#.C._*_.C#",
        "#...___..#",
        "#.C..E.A.#",
        "##########",
    ]),
]


# the height of a blocked cell's top above its surface, in quarter tiles (Ball: a ball below it
# is stopped; a hop rises about 150 units)
TOPS = {"#": 4, "A": 2, "o": 2, "-": 1}


def cell_value(shape, kind, shade, height, blocked, solid, top=0):
    """Bits: 0..5 shape, 6..9 type, 10..13 brightness (the ball's palette: 0 plain, 1 dark,
    2 light), 14..21 height offset (64 units a step), 22..27 height (a blocked cell's top), 28
    blocked, 29 solid."""
    return (shape | kind << 6 | shade << 10 | (height * STEP // 64) << 14 | top << 22
            | (1 << 28 if blocked else 0) | (1 << 29 if solid else 0))


def terrain(rows):
    """Per cell: (shape, type, base height in steps, blocked, solid)."""
    cells = {}
    for y, row in enumerate(rows):
        for x, ch in enumerate(row):
            if ch in " =":
                cells[x, y] = (0, 0, 0, False, ch == "=")
            elif ch == "-":
                cells[x, y] = (0, 0, 0, True, True)
            elif ch in "#Ao":
                cells[x, y] = (0, 0, 1, True, True)
            elif ch in RAMPS:
                base = 1 if x > 0 and row[x - 1] in ")," else 0
                cells[x, y] = (RAMPS[ch], 0, base, False, True)
            elif ch == ")":
                cells[x, y] = (1, 0, 1, False, True)
            else:
                cells[x, y] = (0, TYPES.get(ch, 0), HEIGHTS.get(ch, 0), False, True)
    return cells


def origin(width, height):
    """The slot's origin: x - y stays above 32 pixels' worth and x + y starts at 512."""
    x0 = (height * TILE + 1024) // 2
    return x0, x0 - height * TILE - 512, 0


def corner(cells, org, x, y, c):
    """cornerPoint for the generated tables."""
    shape, _, h, _, _ = cells[x, y]
    dx, dy = ((0, 0), (TILE, 0), (TILE, TILE), (0, TILE), (TILE // 2, TILE // 2))[c]
    return (org[0] + x * TILE + dx, org[1] + y * TILE + dy, SHAPES[shape][c] + h * STEP + org[2])


def to_point(v):
    """Cursor.toPoint."""
    return ((v[0] - v[1]) >> 4, ((v[0] + v[1]) * 221 - v[2] * 182) >> 12)


def inside(p, a, b, c):
    def side(u, v, w):
        return (v[0] - u[0]) * (w[1] - u[1]) - (v[1] - u[1]) * (w[0] - u[0])
    d1, d2, d3 = side(a, b, p), side(b, c, p), side(c, a, p)
    return not ((d1 < 0 or d2 < 0 or d3 < 0) and (d1 > 0 or d2 > 0 or d3 > 0))


def shade(cells, org, x, y, rows=None):
    """By the slope: ground turned toward the viewer (+x +y, falling that way) is lit; a bridge
    is dark."""
    if rows and rows[y][x] == "=":
        return DARK
    return {0: PLAIN, 1: DARK, 2: LIGHT, 3: DARK, 4: LIGHT}[cells[x, y][0]]


def tile_grid(rows, cells, org):
    """The 8-pixel tile grid of the map: each tile shows what is seen at its centre. Painted back
    to front: each cell's ground, then its cliff faces toward the viewer (+x and +y sides, down
    to a lower neighbour or 2 steps below the void); the faces go on the front layer."""
    width, height = len(rows[0]), len(rows)
    far = to_point(corner(cells, org, width - 1, height - 1, 2))
    cols = max(18, (to_point(corner(cells, org, width - 1, 0, 1))[0] + 40) // 8)
    lines = max(20, (far[1] + 48) // 8)
    back = [[0] * cols for _ in range(lines)]
    front = [[VOID] * cols for _ in range(lines)]
    order = sorted(cells, key=lambda k: (k[0] + k[1], k[0]))
    shapes = []
    for x, y in order:
        shape, kind, h, blocked, solid = cells[x, y]
        if not solid:
            continue
        pts = [to_point(corner(cells, org, x, y, c)) for c in range(5)]
        module = (WALL_TOP if blocked or rows[y][x] == "=" else GROUND[kind]) + 8 * shade(cells, org, x, y, rows)
        shapes.append(("top", [(pts[c], pts[(c + 1) % 4], pts[4]) for c in range(4)], module))
        for c0, c1, nx, ny in ((1, 2, x + 1, y), (2, 3, x, y + 1)):
            a = corner(cells, org, x, y, c0)
            b = corner(cells, org, x, y, c1)
            n = cells.get((nx, ny))
            low = org[2] - 2 * STEP if n is None or not n[4] else corner(cells, org, nx, ny, 4)[2]
            if min(a[2], b[2]) <= low + STEP // 4:
                continue
            quad = [to_point(a), to_point(b), to_point((b[0], b[1], low)), to_point((a[0], a[1], low))]
            outer = n is None or not n[4]
            shapes.append(("face", [(quad[0], quad[1], quad[2]), (quad[0], quad[2], quad[3])],
                           (CLIFF[0] if c0 == 1 else CLIFF[1], outer)))
    for ty in range(lines):
        for tx in range(cols):
            p = (tx * 8 + 4, ty * 8 + 4)
            for what, tris, module in shapes:
                if any(inside(p, *t) for t in tris):
                    if what == "top":
                        back[ty][tx] = module
                        front[ty][tx] = -1
                    else:
                        face, outer = module
                        # a face at the map's outer edge covers a ball falling behind it
                        if outer:
                            front[ty][tx] = face
                        else:
                            back[ty][tx] = STEP_FACE
                            front[ty][tx] = -1
    data = bytearray()
    for ty in range(lines):
        for tx in range(cols):
            data += struct.pack(">bb", front[ty][tx], back[ty][tx])
    return cols, lines, bytes(data)


def level_chunk(number, level):
    rows = level["map"]
    width, height = len(rows[0]), len(rows)
    cells = terrain(rows)
    org = origin(width, height)
    out = b""
    # tiles
    out += struct.pack(">h", len(SHAPES)) + b"".join(struct.pack(">5i", *s) for s in SHAPES)
    # cell values
    values = []
    index = []
    for y in range(height):
        for x in range(width):
            shape, kind, h, blocked, solid = cells[x, y]
            # a bridge's cell is a hole: the layer patch over it carries the ball
            v = cell_value(shape, kind, shade(cells, org, x, y, rows), h, blocked, solid and rows[y][x] != "=",
                           TOPS.get(rows[y][x], 0))
            if v not in values:
                values.append(v)
            index.append(values.index(v))
    out += struct.pack(">i", len(values)) + b"".join(struct.pack(">i", v) for v in values)
    # one map slot: flags, origin, width, rows, cells
    out += struct.pack(">i", 1) + struct.pack(">7i", 0, org[0], org[1], org[2], width, height, len(index))
    out += b"".join(struct.pack(">h", i) for i in index)
    # edges: rails, each a line of points (x, y, z, flags, weight) under a header (slot, height, 0)
    rails = level.get("rails", [])
    out += struct.pack(">b", len(rails))
    if rails:
        blocks = []
        for rail in rails:
            b = struct.pack(">bbbH", 0, 2, 0, len(rail))
            for (x, y) in rail:
                b += struct.pack(">5i", org[0] + x * TILE, org[1] + y * TILE, org[2], 1, 200)
            blocks.append(b)
        out += b"".join(struct.pack(">i", len(b)) for b in blocks) + b"".join(blocks)
    # items: the check points (slot, reach in quarter tiles, x, y, z), the start first
    points = [(x, y) for y, row in enumerate(rows) for x, ch in enumerate(row) if ch == "S"]
    points += [(x, y) for y, row in enumerate(rows) for x, ch in enumerate(row) if ch == "K"]
    out += struct.pack(">b", len(points))
    for x, y in points:
        c = corner(cells, org, x, y, 4)
        out += struct.pack(">BBiii", 0, 4, c[0], c[1], c[2])
    # cells: none
    out += struct.pack(">b", 0)
    # objects
    kinds = {"C": COIN, "G": GEM, "*": STAR, "E": GOAL, "A": ACTOR, "o": BUSH}
    objects = []
    for y, row in enumerate(rows):
        for x, ch in enumerate(row):
            if ch in kinds or ch in "abcdef":
                kind = kinds.get(ch, TRIGGER)
                variant = "abcdef".index(ch) if kind == TRIGGER else 0
                lift = 1 if kind in (COIN, GEM, STAR) else 0
                objects.append(struct.pack(">BBBBBbbbbbbB", 0, x, y, 4, lift, 0, 0, 0, kind, 0, variant, 0))
    out += struct.pack(">h", len(objects)) + b"".join(struct.pack(">i", len(o)) for o in objects)
    out += b"".join(objects)
    # effects: none
    out += struct.pack(">b", 0)
    # layers: one patch of the bridges: entries (slot, tile x, tile y), then each one's lift
    bridges = [(x, y) for y, row in enumerate(rows) for x, ch in enumerate(row) if ch == "="]
    if bridges:
        block = struct.pack(">b", len(bridges)) + b"".join(struct.pack(">bbb", 0, x, y) for x, y in bridges)
        block += b"".join(struct.pack(">h", 0) for _ in bridges)
        out += struct.pack(">b", 1) + struct.pack(">i", len(block)) + block
    else:
        out += struct.pack(">b", 0)
    coins = sum(row.count("C") for row in rows)
    header = struct.pack(">hhhhhhhi", VERSION, coins, 0, 0, 0, level["flags"], level["seconds"], 0)
    body = header + out
    return struct.pack(">i", len(body)) + body, tile_grid(rows, cells, org)


def make():
    chunks = []
    grids = []
    for number, level in enumerate(LEVELS, 1):
        chunk, grid = level_chunk(number, level)
        chunks.append(chunk)
        cols, lines, data = grid
        grids.append(struct.pack(">hhhb", MAP_TYPES[level.get("look", 0)], cols, lines, 0) + data)
    # levels 1..10 two a file; level 11 (levelCount) alone in /lvp5.bin
    for f in range(5):
        write("lvp%d.bin" % f, chunk_table(chunks[2 * f:2 * f + 2]))
    write("lvp5.bin", chunk_table(chunks[10:11]))
    write("p0.bin", chunk_table(grids[0:7]))
    write("p1.bin", chunk_table(grids[7:11]))
