#!/usr/bin/env bash
# Starts the app the way Android does, under Robolectric (StartApp in src/test): prints the screen
# reached and, where native graphics can draw (Linux x86_64), saves target/start-screen.png.
set -euo pipefail
cd "$(dirname "$(realpath "$0")")/.."
mode=LEGACY
[ "$(uname -m)" = x86_64 ] && mode=NATIVE
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.graphicsMode=$mode
