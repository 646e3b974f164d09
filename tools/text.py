"""Text resources: /mrs.bin (chunk table, level masks, startup mask, the texts as UTF-8) and the font,
chunk 0 of /b1.bin (art.py puts font_chunk() there)."""
import struct

from gen import animation, chunk_table, write

# the font's character string, as GameCanvas.charCount measures it
CHARS = ("~ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789\241\277\300\301\302\303\304\307\310\311\312\313\314\315"
         "\316\317\321\322\323\324\325\326\331\332\333\334\337%!\\'\"(),.:;?@_`|/-+* $#^")
LEVELS = 11
ALL_CHUNKS = (0x7fffffff, 0x7)  # isFlagSet: bits 0..30 of the first int, 31..33 of the second

# 5 x 7 capitals and signs, rows top to bottom ('#' is ink); a glyph is as wide as its rows.
GLYPHS = """
A .###. #...# #...# ##### #...# #...# #...#
B ####. #...# #...# ####. #...# #...# ####.
C .###. #...# #.... #.... #.... #...# .###.
D ####. #...# #...# #...# #...# #...# ####.
E #### #... #... ###. #... #... ####
F #### #... #... ###. #... #... #...
G .###. #...# #.... #.### #...# #...# .###.
H #...# #...# #...# ##### #...# #...# #...#
I ### .#. .#. .#. .#. .#. ###
J ..### ...#. ...#. ...#. #..#. #..#. .##..
K #...# #..#. #.#.. ##... #.#.. #..#. #...#
L #... #... #... #... #... #... ####
M #...# ##.## #.#.# #.#.# #...# #...# #...#
N #...# ##..# #.#.# #..## #...# #...# #...#
O .###. #...# #...# #...# #...# #...# .###.
P ####. #...# #...# ####. #.... #.... #....
Q .###. #...# #...# #...# #.#.# #..#. .##.#
R ####. #...# #...# ####. #.#.. #..#. #...#
S .#### #.... #.... .###. ....# ....# ####.
T ##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..
U #...# #...# #...# #...# #...# #...# .###.
V #...# #...# #...# #...# #...# .#.#. ..#..
W #...# #...# #...# #.#.# #.#.# #.#.# .#.#.
X #...# #...# .#.#. ..#.. .#.#. #...# #...#
Y #...# #...# .#.#. ..#.. ..#.. ..#.. ..#..
Z ##### ....# ...#. ..#.. .#... #.... #####
0 .###. #...# #..## #.#.# ##..# #...# .###.
1 .#. ##. .#. .#. .#. .#. ###
2 .###. #...# ....# ...#. ..#.. .#... #####
3 ####. ....# ....# .###. ....# ....# ####.
4 ...#. ..##. .#.#. #..#. ##### ...#. ...#.
5 ##### #.... ####. ....# ....# #...# .###.
6 ..##. .#... #.... ####. #...# #...# .###.
7 ##### ....# ...#. ..#.. .#... .#... .#...
8 .###. #...# #...# .###. #...# #...# .###.
9 .###. #...# #...# .#### ....# ...#. .##..
\337 .##.. #..#. #..#. ###.. #..#. #..#. #.##.
% ##... ##..# ...#. ..#.. .#... #..## ...##
! # # # # # . #
\\ #.... #.... .#... ..#.. ...#. ....# ....#
' # # . . . . .
" #.# #.# ... ... ... ... ...
( .# #. #. #. #. #. .#
) #. .# .# .# .# .# #.
, .. .. .. .. .# .# #.
. . . . . . . #
: . . # . . # .
; .. .. .# .. .# .# #.
? .###. #...# ....# ...#. ..#.. ..... ..#..
@ .###. #...# #.### #.#.# #.### #.... .###.
_ ..... ..... ..... ..... ..... ..... #####
` #. .# .. .. .. .. ..
| # # # # # # #
/ ....# ....# ...#. ..#.. .#... #.... #....
- .... .... .... #### .... .... ....
+ ..... ..#.. ..#.. ##### ..#.. ..#.. .....
* ..... #.#.# .###. ##### .###. #.#.# .....
$ ..#.. .#### #.#.. .###. ..#.# ####. ..#..
# .#.#. .#.#. ##### .#.#. ##### .#.#. .#.#.
^ ..#.. .#.#. #...# ..... ..... ..... .....
~ ..... ..... .##.# #.##. ..... ..... .....
"""
# accented capitals reuse their base letter; the inverted marks are the marks turned around
SAME = {"\300": "A", "\301": "A", "\302": "A", "\303": "A", "\304": "A", "\307": "C", "\310": "E", "\311": "E",
        "\312": "E", "\313": "E", "\314": "I", "\315": "I", "\316": "I", "\317": "I", "\321": "N", "\322": "O",
        "\323": "O", "\324": "O", "\325": "O", "\326": "O", "\331": "U", "\332": "U", "\333": "U", "\334": "U"}
TURNED = {"\241": "!", "\277": "?"}
# style 0's '~' is the clock the results draw beside the time (o: outline, w: fill)
CLOCK = ("...ooooo... ..owwwwwo.. .owwwowwwo. owwwwowwwwo owwwwowwwwo owwwwoooowo "
         "owwwwwwwwwo owwwwwwwwwo .owwwwwwwo. ..owwwwwo.. ...ooooo...").split()
# style 1's '#' and '^' are the lit and unlit segments of the loading bar (drawBar: 6 pixels
# apart, centred, odd ones 7 pixels lower and flipped); l/L lit and its light edge, u/U unlit
SEGMENT = ".LLL. lllll lllll lllll lllll lllll .lll.".split()
CELL = 11      # glyph cell height: y is its bottom; ink rows 1..7, then outline or shadow, then space
SPACE = 3      # the width of ' '

# palettes for the colours the callers pass: 0 text, 1 selected, 2 off or locked, 3..5 the level
# list pages, the bonus pages and the rank; each: transparent, ink, outline or shadow, then the
# bar's lit, lit edge, unlit and unlit edge
INKS = [(0xffffffff, 0xff202020), (0xffffe040, 0xff402000), (0xff8c8c8c, 0xff202020),
        (0xff70ff70, 0xff003000), (0xff60c8ff, 0xff001840), (0xffff8040, 0xff401000)]
BAR = [0xffffb020, 0xfffff0a0, 0xff484848, 0xff707070]


def glyph_rows():
    rows = {}
    for line in GLYPHS.strip("\n").split("\n"):
        key, pattern = line[0], line[2:].split()
        rows[key] = pattern
    rows[" "] = ["." * SPACE] * 7
    for c, base in SAME.items():
        rows[c] = rows[base]
    for c, base in TURNED.items():
        rows[c] = [r[::-1] for r in reversed(rows[base])]
    return rows


def module(pattern, style):
    """A glyph cell: style 0 draws the ink outlined, style 1 with a shadow to its lower right."""
    w = len(pattern[0])
    ink = {(x, y + 1) for y, r in enumerate(pattern) for x, ch in enumerate(r) if ch == "#"}
    if style == 0:
        ink = {(x + 1, y) for x, y in ink}
        edge = {(x + dx, y + dy) for x, y in ink for dx in (-1, 0, 1) for dy in (-1, 0, 1)}
        width = w + 2
    else:
        edge = {(x + 1, y + 1) for x, y in ink}
        width = w + 1
    pix = bytearray(width * CELL)
    for x, y in edge - ink:
        pix[y * width + x] = 2
    for x, y in ink:
        pix[y * width + x] = 1
    return (width, CELL, bytes(pix))


def picture(rows, colours):
    return (len(rows[0]), len(rows), bytes(colours.get(ch, 0) for r in rows for ch in r))


def font_chunk():
    palettes = [[0, ink, edge] + BAR for ink, edge in INKS]
    rows = glyph_rows()
    modules = []
    for style in (0, 1):
        for c in CHARS:
            if style == 0 and c == "~":
                modules.append(picture(CLOCK, {"w": 1, "o": 2}))
            elif style == 1 and c in "#^":
                modules.append(picture(SEGMENT, {"l": 3, "L": 4} if c == "#" else {"l": 5, "L": 6}))
            else:
                modules.append(module(rows[c], style))
    return animation(3, palettes, modules)


VERSION_LABEL = "\u7248\u672c\u53f7"  # loadResources puts the MIDlet-Version after it, up to the next '|'

TEXTS = {
    # title menu rows (titleTextIds), the difficulty screen (text 0, difficultyTextIds), the pause menu
    # (pauseTextIds, title 16), the options (title 7, optionTextIds, values 22/23)
    0: "SELECT DIFFICULTY", 1: "NORMAL", 2: "HARD",
    3: "NEW GAME", 4: "CONTINUE", 5: "DIFFICULTY", 6: "HELP", 7: "OPTIONS", 8: "BACK", 9: "CREDITS",
    10: "EXIT", 11: "MAIN MENU", 12: "PRESS A KEY",
    # help page 88: the three ways of steering (mode; confirming a row keeps it), each beside
    # its picture: 0 as on the screen, with 1 3 7 9 for the diagonals, 1 and 2 along the map
    13: "SCREEN STYLE", 14: "MAP STYLE", 15: "TURNED MAP STYLE",
    16: "PAUSED", 17: "RESUME", 18: "RESTART", 19: "COMPLETE", 20: "MUSIC", 21: "SOUND", 22: "ON", 23: "OFF",
    # the level list's page titles
    24: "LEVELS 1-3", 25: "LEVELS 4-6", 26: "LEVELS 7-9",
    27: "LOADING", 28: "ENABLE SOUND?",
    # results: the total, the rank label and the lives lost (a short label left of the count)
    29: "TOTAL", 30: "RANK", 31: "KO",
    # level names (32 + level - 1): 10 is the ending, 11 the extra level of title row 2
    32: "LEVEL 1", 33: "LEVEL 2", 34: "LEVEL 3", 35: "LEVEL 4", 36: "LEVEL 5", 37: "LEVEL 6",
    38: "LEVEL 7", 39: "LEVEL 8", 40: "LEVEL 9", 41: "FINALE", 42: "EXTRA", 43: "BONUS",
    # loading titles (44 + level - 2), and 56 while the menu loads
    44: "LEVEL 2|PICK UP ALL YOU CAN", 45: "LEVEL 3|MIND THE EDGES", 46: "LEVEL 4|USE THE DIAGONALS",
    47: "LEVEL 5|HALFWAY THERE", 48: "LEVEL 6|GEMS RAISE THE RANK", 49: "LEVEL 7|A FALL COSTS 500",
    50: "LEVEL 8|ALMOST THERE", 51: "LEVEL 9|THE LAST CHALLENGE", 52: "THE JOURNEY'S END",
    53: "EXTRA LEVEL|HAVE FUN!", 54: "GET READY", 55: "GET READY", 56: "BACK TO THE MENU",
    # the top banner beside a message, and title row 2
    57: "PRESS 5 TO GO ON", 58: "EXTRA LEVEL",
    # level 1's lessons (scriptData) and other tips
    # 59 waits for 3, 2/up or 6/right (keyMasks[0]), which choose steering mode 0, 1 or 2
    # (handleSceneKeys), told by the banner 60, 61 or 62, then 63; 64 waits for the soft keys
    # (back starts the level again, pause goes on to the banner 66); 68, 69, 71 and 74 wait for
    # 5 or select (keyMasks[2])
    59: "WHICH KEY SHOULD|ROLL THE BALL UP|THE PATH?||PRESS 2, 3 OR 6.",
    60: "KEY 3: THE ARROWS|ROLL AS ON SCREEN.",
    61: "KEY 2: THE ARROWS|ROLL ALONG THE MAP.",
    62: "KEY 6: THE ARROWS|ROLL ALONG THE|TURNED MAP.",
    63: "YOU CAN CHANGE THIS|IN THE HELP MENU.",
    64: "GOT THE HANG OF IT?||YES GOES ON, NO|STARTS AGAIN.",
    65: "THIS LEVEL IS TIMED.|WATCH THE CLOCK!",
    66: "GREAT! ON YOU GO.",
    67: "THE GOAL IS NEAR!",
    68: "TAKE A LOOK AROUND.|PRESS 5 WHEN READY.",
    69: "THAT IS THE WAY|TO GO. PRESS 5|TO PLAY ON.",
    70: "GOOD JOB!",
    71: "THERE IS THE GOAL!|ROLL ONTO IT TO|END THE LEVEL.||PRESS 5.",
    72: "KEEP GOING!",
    73: "THE HASH KEY MAKES|THE BALL HOP.",
    74: "HOP OVER THE GAPS!|PRESS 5 TO TRY.",
    # before level 1 on the first run, the extra level's end (77, then 76), the hints option
    75: "LEVEL 1 SHOWS YOU|HOW TO PLAY.||THE HINTS CAN BE|TURNED OFF IN|THE OPTIONS.",
    76: "THANKS FOR PLAYING|THE EXTRA LEVEL!",
    77: "WELL DONE!|YOU FINISHED|THE EXTRA LEVEL.",
    78: "HINTS",
    # questions
    79: "EXIT THE GAME?", 80: "QUIT TO|THE MAIN MENU?", 81: "RESTART THIS LEVEL?",
    82: "START A NEW GAME?|YOUR SAVED PROGRESS|WILL BE LOST.",
    83: "PRESS ANY KEY", 84: "YES", 85: "NO",
    # help pages (86, 87, 88 with 13..15, 89, 90)
    86: "HOW TO PLAY||ROLL THE BALL TO|THE GOAL OF EACH|LEVEL. PICK UP ALL|YOU CAN ON THE WAY.",
    87: "CONTROLS|ARROWS, 2 4 6 8: ROLL|1 3 7 9: DIAGONALS|HASH KEY: HOP|5: GO ON|RIGHT SOFT KEY: PAUSE",
    88: "STEERING",
    89: "SCORE|GEM: 100  STAR: 300|TIME LEFT: A BONUS|A FALL: -500|MORE GEMS,|A HIGHER RANK",
    90: "TIPS|A TIMED LEVEL ENDS|WHEN THE CLOCK RUNS|OUT. THE HINTS CAN BE|TURNED OFF IN THE|OPTIONS.",
    91: "GET READY", 92: "GET READY", 93: "GET READY", 94: "GET READY", 95: "GET READY", 96: "GET READY",
    97: "TIME IS UP!|TRY THE LEVEL|AGAIN?",
    # the opening (cutsceneData rows 0..4: a top and a bottom message), row 5, the endings
    98: "FAR AWAY, ON|A WINDY HILL...", 99: "...A LITTLE BALL|DREAMS OF ADVENTURE.",
    100: "ONE DAY THE GEMS|OF THE LAND", 101: "ARE SCATTERED|FAR AND WIDE.",
    102: "SOMEONE MUST|BRING THEM BACK!", 103: "THE BALL SETS OFF.",
    104: "EACH LEVEL HIDES|GEMS AND A GOAL.", 105: "ROLL WITH CARE!",
    106: "THE JOURNEY|STARTS HERE.", 107: "GOOD LUCK!",
    108: "TO BE CONTINUED...",
    # ranks 1..4
    109: "ROOKIE", 110: "GOOD", 111: "GREAT", 112: "MASTER",
    113: "CREDITS||MADE BY|THE DEV TEAM||VERSION|" + VERSION_LABEL + "0||THANK YOU|FOR PLAYING!",
    114: "GET READY", 115: "GET READY",
    116: "YOU DID IT!|EVERY GEM IS BACK.", 117: "NOW TRY|THE HARD MODE!",
    118: "YOU BEAT|THE HARD MODE!", 119: "YOU ARE|A TRUE MASTER!",
}

# the most lines each wrapped text may take where it is drawn (see fit_check)
MOST_LINES = {}
for i in list(range(59, 75)):
    MOST_LINES[i] = 4          # the bottom bubble (computeBubbleTextTop)
for i in (59, 64, 71):
    MOST_LINES[i] = 6          # hints over the play, drawCenteredMessage at 78
for i in (28, 75, 76, 77, 79, 80, 81, 82, 97):
    MOST_LINES[i] = 6          # drawCenteredMessage at 78
for i in (86, 87, 89, 90):
    MOST_LINES[i] = 6          # help pages, above the page arrows
for i in list(range(44, 57)):
    MOST_LINES[i] = 2          # loading titles, above the bar
for i in range(98, 108):
    MOST_LINES[i] = 2          # the opening's top and bottom messages
for i in (108, 116, 117, 118, 119):
    MOST_LINES[i] = 3
MOST_LINES[57] = 4
MOST_LINES[113] = 10           # the credits scroll on seamlessly up to 10 lines
# single-line texts and the pixels they may take
ONE_LINE = {0: (0, 128), 16: (0, 128), 7: (0, 128), 88: (0, 128), 12: (1, 128), 83: (1, 128),
            20: (1, 34), 21: (1, 34), 78: (1, 34), 29: (1, 80), 30: (1, 30), 31: (1, 17),
            109: (0, 64), 110: (0, 64), 111: (0, 64), 112: (0, 64), 27: (1, 128)}
for i in list(range(1, 12)) + [13, 14, 15, 17, 18, 58, 22, 23]:
    ONE_LINE.setdefault(i, (1, 100))
for i in range(32, 44):
    ONE_LINE[i] = (1, 60)      # the level list: centred at 55, left of the best value


def widths():
    """Each style's glyph widths by character, from the font's modules."""
    rows = glyph_rows()
    return [dict((c, module(rows[c], s)[0]) for c in CHARS) for s in (0, 1)]


def lines(text, style, max_width, wrap):
    """GameCanvas.countLines / drawWrappedText's breaking: the lines and their widths."""
    w = widths()[style]
    out = []
    start = 0
    while True:
        width = 0
        space = -1
        end = len(text)
        for i in range(start, len(text)):
            c = text[i]
            if c == "|":
                end = i
                break
            width += w.get(c.upper(), 0)
            if wrap and width > max_width and i > start:
                end = i if c == " " or space <= start else space
                break
            if c == " ":
                space = i
        out.append(sum(w.get(c.upper(), 0) for c in text[start:end]))
        if end >= len(text):
            return out
        start = end + 1 if text[end] in "| " else end


def fit_check(all_texts):
    for i, most in MOST_LINES.items():
        n = len(lines(all_texts[i], 1, 128 - (20 if i == 113 else 0), True))
        assert n <= most, (i, all_texts[i], n)
        # centred, the lines keep a few pixels from the screen's edges
        assert max(lines(all_texts[i], 0 if i == 113 else 1, 128, True)) <= 120, i
    for i, (style, most) in ONE_LINE.items():
        got = lines(all_texts[i], style, 128, False)
        assert len(got) == 1 and got[0] <= most, (i, all_texts[i], got, most)
    # the results title: a level name, a space and text 19, in style 0
    for i in range(32, 43):
        assert lines(all_texts[i] + " " + all_texts[19], 0, 128, False)[0] <= 128


def texts():
    return [TEXTS[i] for i in range(120)]


def make():
    all_texts = texts()
    fit_check(all_texts)
    body = struct.pack(">i", 2 * LEVELS) + struct.pack(">ii", *ALL_CHUNKS) * LEVELS
    body += struct.pack(">ii", *ALL_CHUNKS)
    body += struct.pack(">h", len(all_texts))
    for s in all_texts:
        data = s.encode("utf-8")
        body += struct.pack(">h", len(data)) + data
    write("mrs.bin", chunk_table([body]))
