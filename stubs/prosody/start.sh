#!/bin/bash
# Part of the backend stand-in: starts the XMPP server (prosody) for the app's chat on 127.0.0.1:5222, in the background.
# Its accounts, pid, log and self-signed certificates go to $PROSODY_RUN (default: /tmp/xiaoxin-prosody).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
export PROSODY_RUN=${PROSODY_RUN:-${TMPDIR:-/tmp}/xiaoxin-prosody}
answers() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
if answers; then
	echo "prosody: 127.0.0.1:5222 already answers"
	exit 0
fi
mkdir -p "$PROSODY_RUN"
openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=127.0.0.1 -addext subjectAltName=IP:127.0.0.1 \
	-keyout "$PROSODY_RUN/127.0.0.1.key" -out "$PROSODY_RUN/127.0.0.1.crt" 2>/dev/null
# The group relay's host (see prosody.cfg.lua).
openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=iphone-feedback -addext subjectAltName=DNS:iphone-feedback \
	-keyout "$PROSODY_RUN/iphone-feedback.key" -out "$PROSODY_RUN/iphone-feedback.crt" 2>/dev/null
prosody -D --config "$here/prosody.cfg.lua"
for i in $(seq 100); do
	if answers; then
		echo "prosody: started on 127.0.0.1:5222 (run dir $PROSODY_RUN)"
		exit 0
	fi
	sleep 0.2
done
echo "prosody: 127.0.0.1:5222 did not open; see $PROSODY_RUN/prosody.log" >&2
exit 1
