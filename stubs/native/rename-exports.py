#!/usr/bin/env python3
"""Part of the chromatic correction stand-in (see emxarray.h): gives the exported functions of a
shared library the exact names that the application's JNA function mappers ask for.

GNU ld reads a '@' in a symbol name as a symbol version, so the C sources export placeholder
names of the same length ('?' and '@' written as '_'). This renames them in the dynamic string
table and rebuilds the System V symbol hash table (the library is linked with
--hash-style=sysv, so that is the only one).
Usage: rename-exports.py LIBRARY NAME..."""
import struct
import sys

SHT_HASH, SHT_DYNSYM, SHT_GNU_HASH = 5, 11, 0x6ffffff6


def elf_hash(name):
    h = 0
    for c in name:
        h = ((h << 4) + c) & 0xffffffff
        g = h & 0xf0000000
        if g:
            h ^= g >> 24
        h &= ~g & 0xffffffff
    return h


def main(path, names):
    data = bytearray(open(path, 'rb').read())
    if data[:4] != b'\x7fELF' or data[4] != 2 or data[5] != 1:
        sys.exit('%s: not a 64-bit little-endian ELF file' % path)
    shoff, = struct.unpack_from('<Q', data, 0x28)
    shentsize, shnum = struct.unpack_from('<HH', data, 0x3a)
    sections = [struct.unpack_from('<IIQQQQIIQQ', data, shoff + i * shentsize) for i in range(shnum)]
    if any(s[1] == SHT_GNU_HASH for s in sections):
        sys.exit('%s: link with -Wl,--hash-style=sysv' % path)
    dynsym = next(s for s in sections if s[1] == SHT_DYNSYM)
    hashsec = next(s for s in sections if s[1] == SHT_HASH)
    dynstr = sections[dynsym[6]]
    str_off, str_size = dynstr[4], dynstr[5]

    table = data[str_off:str_off + str_size]
    for name in names:
        real = name.encode('ascii')
        placeholder = real.replace(b'?', b'_').replace(b'@', b'_')
        at = table.find(b'\0' + placeholder + b'\0')
        if at < 0:
            sys.exit('%s: no exported name %s' % (path, placeholder.decode()))
        table[at + 1:at + 1 + len(real)] = real
    data[str_off:str_off + str_size] = table

    def symbol_name(index):
        st_name, = struct.unpack_from('<I', data, dynsym[4] + index * 24)
        end = data.index(b'\0', str_off + st_name)
        return bytes(data[str_off + st_name:end])

    nbucket, nchain = struct.unpack_from('<II', data, hashsec[4])
    buckets, chains = [0] * nbucket, [0] * nchain
    for index in range(1, nchain):
        slot = elf_hash(symbol_name(index)) % nbucket
        chains[index] = buckets[slot]
        buckets[slot] = index
    struct.pack_into('<II%dI' % (nbucket + nchain), data, hashsec[4], nbucket, nchain, *(buckets + chains))
    open(path, 'wb').write(data)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2:])
