#!/usr/bin/env bash
# Runs a command against the local XMPP server: Debian's prosody on 127.0.0.1:5222 for the domain
# localhost, with the accounts alice, bob and carol (password "secret"), each a contact of the
# others. The server stops when the command ends.
#   bash xmpp-server.sh mvn -B test
set -eu
command -v prosody >/dev/null || { apt-get update -qq && apt-get install -y -qq prosody >/dev/null; }
dir=$(mktemp -d)
cat > "$dir/prosody.cfg.lua" <<CFG
pidfile = "$dir/prosody.pid"; data_path = "$dir/data"
run_as_root = true; daemonize = false
interfaces = { "127.0.0.1" }; c2s_ports = { 5222 }; s2s_ports = { }
modules_enabled = { "roster", "saslauth", "disco", "vcard", "ping", "posix", "groups" }
groups_file = "$dir/groups.txt"
authentication = "internal_plain"; c2s_require_encryption = false; allow_unencrypted_plain_auth = true
log = { warn = "$dir/prosody.log" }
VirtualHost "localhost"
CFG
printf '[Friends]\nalice@localhost=Alice\nbob@localhost=Bob\ncarol@localhost=Carol\n' > "$dir/groups.txt"
mkdir -p "$dir/data"
for user in alice bob carol; do
  prosodyctl --config "$dir/prosody.cfg.lua" register "$user" localhost secret >/dev/null 2>&1
done
prosody --config "$dir/prosody.cfg.lua" > /dev/null 2>&1 &
server=$!
trap 'kill $server; wait $server 2>/dev/null; rm -rf "$dir"' EXIT
for _ in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && break
  sleep 0.2
done
"$@"
