#!/usr/bin/env python3
"""Makes the game's resources under src/main/resources: plain placeholder art, texts, levels and
sounds in the formats their readers in the game define. Run from the project's root:
    python3 tools/gen.py
The parts live beside this file (art.py, text.py, levels.py, sound.py); this file holds what they
share and runs them.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def png(width, height, rgb):
    """A PNG of one flat colour."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff)
    row = b"\0" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def chunk_table(chunks):
    """readChunkTable's layout: the chunk count (short), the end of each chunk (int, counted from
    the end of the table), then the chunks."""
    out = struct.pack(">h", len(chunks))
    end = 0
    for c in chunks:
        end += len(c)
        out += struct.pack(">i", end)
    return out + b"".join(chunks)


def animation(kind, palettes, modules):
    """Animation.read's layout. kind: 0 images, 1 sprites, 2 map tiles, 3 font. palettes: lists of
    ARGB ints, all of one length (alpha 0 is transparent). modules: (width, height, bytes of colour
    indices, row by row)."""
    out = struct.pack(">bBB", kind, len(palettes), len(palettes[0]))
    for p in palettes:
        out += b"".join(struct.pack(">I", c & 0xffffffff) for c in p)
    out += struct.pack(">h", len(modules))
    for w, h, pix in modules:
        assert len(pix) == w * h
        out += struct.pack(">BB", w, h) + bytes(pix)
    return out


def rect(w, h, colour=1, border=None):
    """A module of one colour index, with an optional border of another."""
    pix = bytearray([colour]) * (w * h)
    if border is not None:
        for y in range(h):
            for x in range(w):
                if x in (0, w - 1) or y in (0, h - 1):
                    pix[y * w + x] = border
    return (w, h, bytes(pix))


def logos():
    # the two first screens draw these centred on white
    write("mobile.png", png(64, 32, (40, 80, 200)))
    write("kong.png", png(64, 32, (200, 60, 40)))


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    logos()
    import art
    import text
    import levels
    import sound
    for part in (art, text, levels, sound):
        part.make()
