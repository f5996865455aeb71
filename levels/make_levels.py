#!/usr/bin/env python3
"""Writes src/main/resources/a.bin, p.bin and c.bin from levels.txt (its head tells the form).

README.md, under "The levels", tells how the three files are laid out.
"""
import os
import struct

here = os.path.dirname(os.path.abspath(__file__))
out = os.path.join(here, '..', 'src', 'main', 'resources')
things = {'s': 1, 'd': 2, 'w': 3, 'j': 4, 'r': 5, 'f': 6, 'h': 7, 'b': 8, 'x': 9, 'z': 10, 'a': 11}
types = {'#': 1, '=': 2, 'E': 5}

levels = []
for line in open(os.path.join(here, 'levels.txt'), encoding='utf-8'):
    line = line.rstrip('\n')
    if line.startswith(';') or not line:
        continue
    if line.startswith('level '):
        levels.append((int(line.split()[1]), []))
    else:
        levels[-1][1].append(line)

maps, entities, entries = [], [], []
for tileset, rows in levels:
    width = len(rows[0])
    assert all(len(row) == width for row in rows), 'rows of one level differ in width'
    tiles, block, entry = b'', b'', None
    for y, row in enumerate(rows):
        for x, c in enumerate(row):
            tiles += bytes([types[c] << 1, 0]) if c in types else b'\xff\x00'
            if c in 'Pp':
                entry = struct.pack('>HHHb', 5, x, y, 1 if c == 'P' else -1)
            elif c in things:
                path = 1
                while row[x + path:x + path + 1] == '~':
                    path += 1
                block += bytes([things[c], x, y, path])
    maps.append(struct.pack('>5H', tileset, width, len(rows), 8, 8) + tiles)
    entities.append(block)
    entries.append(entry)


def table(blocks):
    ends, end = b'', 0
    for block in blocks:
        end += len(block)
        ends += struct.pack('>i', end)
    return struct.pack('>H', len(blocks)) + ends + b''.join(blocks)


open(os.path.join(out, 'p.bin'), 'wb').write(table(maps))
open(os.path.join(out, 'c.bin'), 'wb').write(table(entities))
open(os.path.join(out, 'a.bin'), 'wb').write(struct.pack('>H', len(entries)) + b''.join(entries))
