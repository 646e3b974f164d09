"""Text resources: /mrs.bin (chunk table, level masks, startup mask, the texts as UTF-8) and the font,
chunk 0 of /b1.bin."""
import struct

from gen import animation, chunk_table, rect, write

# the font's character string, as GameCanvas.charCount measures it
CHARS = ("~ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789\241\277\300\301\302\303\304\307\310\311\312\313\314\315"
         "\316\317\321\322\323\324\325\326\331\332\333\334\337%!\\'\"(),.:;?@_`|/-+* $#^")
LEVELS = 11
ALL_CHUNKS = (0x7fffffff, 0x7)  # isFlagSet: bits 0..30 of the first int, 31..33 of the second


def font_chunk():
    palettes = [[0, 0xffffffff]] * 6
    return animation(3, palettes, [rect(6, 8)] * (2 * len(CHARS)))


def texts():
    t = ["TEXT %d" % i for i in range(120)]
    t[113] = "CREDITS|\u7248\u672c\u53f7 0|"
    return t


def make():
    body = struct.pack(">i", 2 * LEVELS) + struct.pack(">ii", *ALL_CHUNKS) * LEVELS
    body += struct.pack(">ii", *ALL_CHUNKS)
    all_texts = texts()
    body += struct.pack(">h", len(all_texts))
    for s in all_texts:
        data = s.encode("utf-8")
        body += struct.pack(">h", len(data)) + data
    write("mrs.bin", chunk_table([body]))
