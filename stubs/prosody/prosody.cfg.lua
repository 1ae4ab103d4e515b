-- Part of the backend stand-in: config of the XMPP server (prosody 0.12) for the app's chat, on loopback; start.sh runs it.
-- Its accounts, pid and log, and the self-signed certificate that start.sh makes, are in the run
-- directory that start.sh passes as PROSODY_RUN.
local run = ENV_PROSODY_RUN

-- start.sh runs prosody as whoever calls it, root included; prosody never switches user itself.
run_as_root = true
data_path = run
pidfile = run .. "/prosody.pid"
log = { info = run .. "/prosody.log" }

-- Clients only, on loopback: no server-to-server, no HTTP. chat_receipts (mod_chat_receipts.lua, beside this
-- file) gives the app's chat messages their ids, server time and receipts.
plugin_paths = { CFG_CONFIGDIR }
modules_enabled = { "tls"; "saslauth"; "roster"; "register"; "ping"; "time"; "chat_receipts" }
modules_disabled = { "s2s"; "s2s_auth_certs" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }

-- The app requires TLS and logs in with SASL PLAIN (Smack 3.2.1 has no SCRAM; prosody has no DIGEST-MD5),
-- which the hashed store checks.
certificates = run -- <host>.crt and <host>.key of each host, made by start.sh
c2s_require_encryption = true
authentication = "internal_hashed"

-- The stub server registers the users in band, from loopback only, as many as it needs.
allow_registration = true
registration_allowlist = { "127.0.0.1" }
allowlist_registration_only = true

VirtualHost "127.0.0.1"

-- The host of the chat server's group relay: the stub server logs in there as groupnull@iphone-feedback
-- (stubserver.GroupRelay), the address the app sends its group messages to.
VirtualHost "iphone-feedback"
