#!/usr/bin/env bash
# The one test command (as root): installs the Debian packages the build needs, fetches every dependency
# online, then runs the whole suite offline in a network namespace of its own, where Samba serves the NAS.
set -euo pipefail
self=$(realpath "$0")
cd "$(dirname "$self")/.."

if [ "${1:-}" != --in-netns ]; then
  pkgs="aapt android-framework-res samba iproute2"
  if ! dpkg -s $pkgs >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y $pkgs
  fi
  # every plugin and dependency into the local repository (compiles, runs no test)
  mvn -B -q -Dmaven.test.skip.exec=true test
  exec unshare -n bash "$self" --in-netns
fi

# inside the namespace: every 10.77.0.x answers on loopback, nothing else is reachable
ip link set lo up
ip addr add 10.77.0.1/24 dev lo
ip route replace local 10.77.0.0/24 dev lo

# NAS: Samba on 10.77.0.7 with a private config, passdb and state; share "photo", user nasuser
export NAS_HOST=10.77.0.7 NAS_USER=nasuser NAS_PASS=naspass
smb=$(mktemp -d)
export NAS_SHARE_DIR=$smb/photo
mkdir -p "$NAS_SHARE_DIR" "$smb/private" "$smb/state" "$smb/cache" "$smb/lock" "$smb/run"
chmod 755 "$smb"; chmod 777 "$NAS_SHARE_DIR"
cat > "$smb/smb.conf" <<CONF
[global]
  server role = standalone server
  interfaces = $NAS_HOST/24
  bind interfaces only = yes
  smb ports = 445
  disable netbios = yes
  private dir = $smb/private
  state directory = $smb/state
  cache directory = $smb/cache
  lock directory = $smb/lock
  pid directory = $smb/run
  ncalrpc dir = $smb/run/ncalrpc
  passdb backend = tdbsam:$smb/private/passdb.tdb
  log file = $smb/smbd.log
  load printers = no
  disable spoolss = yes
  printcap name = /dev/null
[photo]
  path = $NAS_SHARE_DIR
  read only = no
CONF
id "$NAS_USER" >/dev/null 2>&1 || useradd -r -M -s /usr/sbin/nologin "$NAS_USER"
printf '%s\n%s\n' "$NAS_PASS" "$NAS_PASS" | smbpasswd -c "$smb/smb.conf" -s -a "$NAS_USER" >/dev/null
# own process group (smbd signals its whole group when it stops)
smbd -s "$smb/smb.conf" -F </dev/null &
smbd_pid=$!

# --- replacement servers (Google Drive, Graph, Dropbox, our-apps list) start here ---

status=0
mvn -B -o test || status=$?
kill "$smbd_pid" 2>/dev/null || true
wait "$smbd_pid" 2>/dev/null || true
rm -rf "$smb"
exit $status
