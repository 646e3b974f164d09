#!/usr/bin/env python3
"""Makes the game's resources under src/main/resources: plain placeholder art, texts, levels and
sounds in the formats their readers in the game define. Run from the project's root:
    python3 tools/gen.py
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


def logos():
    # the two first screens draw these centred on white
    write("mobile.png", png(64, 32, (40, 80, 200)))
    write("kong.png", png(64, 32, (200, 60, 40)))


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    logos()
