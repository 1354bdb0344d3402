#!/usr/bin/env bash
# Stand-in for the game's remote config server, which cannot be reached here: python3's static
# file server hands out this folder (untangle_config.txt, in the format RemoteSettings parses,
# and the icon it names) on this machine, at http://127.0.0.1:8765/.
cd "$(dirname "$0")"
exec python3 -m http.server 8765 --bind 127.0.0.1
