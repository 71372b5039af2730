#!/usr/bin/env bash
# Stand-in for the web host of the playlist's tracks (res/values/arrays.xml points at it):
# serves this folder's placeholder tones (tone-*.wav, a short sine tone each, made once with
# sox) on localhost:8089. The tests start the same host themselves (TrackHost).
exec python3 -m http.server 8089 --bind 127.0.0.1 --directory "$(dirname "$0")"
