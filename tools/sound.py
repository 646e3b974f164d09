"""Sound resources: /sound.bin (one WAV per effect id 0..7, played as audio/x-wav) and the six
MIDI files that GameCanvas.musicFiles names (ids 8..13, audio/midi)."""
import math
import struct

from gen import chunk_table, write

RATE = 8000


def wav(freq, millis):
    """A short square-ish tone: 8-bit mono PCM in a RIFF/WAVE file."""
    n = RATE * millis // 1000
    data = bytes(128 + (40 if math.sin(2 * math.pi * freq * i / RATE) >= 0 else -40) for i in range(n))
    fmt = struct.pack("<HHIIHH", 1, 1, RATE, RATE, 1, 8)
    body = b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt + b"data" + struct.pack("<I", n) + data
    return b"RIFF" + struct.pack("<I", len(body)) + body


def midi(notes, program):
    """A one-track MIDI file (format 0) playing the notes (key, length in ticks) in turn."""
    def var(v):
        out = [v & 0x7f]
        v >>= 7
        while v:
            out.insert(0, 0x80 | (v & 0x7f))
            v >>= 7
        return bytes(out)
    track = b"\0\xc0" + bytes([program])
    for key, length in notes:
        track += b"\0\x90" + bytes([key, 100]) + var(length) + b"\x80" + bytes([key, 0])
    track += b"\0\xff\x2f\0"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


def make():
    write("sound.bin", chunk_table([wav(300 + 110 * i, 120 + 20 * i) for i in range(8)]))
    scale = [60, 62, 64, 65, 67, 69, 71, 72]
    for i, name in enumerate(["l", "b", "f", "t", "a", "i"]):
        notes = [(scale[(i + k * (i + 2)) % 8] + 12 * (i % 2), 48 + 24 * (k % 2)) for k in range(12)]
        write(name + ".mid", midi(notes, [0, 24, 40, 56, 73, 11][i]))
