-- Part of the backend stand-in: a module of the XMPP server (prosody 0.12, see prosody.cfg.lua) that does
-- what the app's chat server does beyond plain XMPP: message ids, server time, receipts, and the receivers'
-- reports.
--
-- Each chat message a client sends gets the id its app gave it (the "id" property that Smack carries), as
-- <cb xmlns="id"/>, and the server's time of it in UTC, as <st xmlns="time"/>; the receiving app keeps the
-- message under that id. The sender gets the receipt at once: a message of both elements without a body,
-- which marks the message sent. A receiving app reports each message it got in a message to "" (with its
-- cb, its kind ff "c2c" or "c2g", and its own id as to): that address is the server, which takes the report.

local st = require "util.stanza";
local datetime = require "util.datetime".datetime;
local generate_id = require "util.uuid".generate;
local filters = require "util.filters";

local properties_ns = "http://www.jivesoftware.com/xmlns/xmpp/properties";

-- The value of a Smack property of the stanza.
local function property(stanza, name)
	local properties = stanza:get_child("properties", properties_ns);
	if properties then
		for p in properties:childtags("property") do
			if p:get_child_text("name") == name then
				return p:get_child_text("value");
			end
		end
	end
end

-- The first child of that name, whatever its namespace (the app keeps its values there).
local function child(stanza, name)
	for _, tag in ipairs(stanza.tags) do
		if tag.name == name then
			return tag;
		end
	end
end

-- A chat message from a client: stamp it, and send its sender the receipt.
local function stamp(event)
	local origin, stanza = event.origin, event.stanza;
	if not stanza:get_child("body") or stanza.attr.type == "error" then
		return;
	end
	local id = property(stanza, "id") or generate_id();
	local now = datetime();
	stanza:add_direct_child(st.stanza("cb", { xmlns = id }));
	stanza:add_direct_child(st.stanza("st", { xmlns = now }));
	origin.send(st.message({ to = origin.full_jid, from = module.host })
		:tag("cb", { xmlns = id }):up()
		:tag("st", { xmlns = now }));
end
module:hook("pre-message/bare", stamp);
module:hook("pre-message/full", stamp);

-- A message to "" is one to the server.
local function to_server(stanza, session)
	if stanza.name == "message" and stanza.attr.to == "" then
		stanza.attr.to = session.host;
	end
	return stanza;
end
module:hook("resource-bind", function(event)
	filters.add_filter(event.session, "stanzas/in", to_server);
end);

-- A receiver's report of a message it got.
module:hook("message/host", function(event)
	local report, cb = child(event.stanza, "ff"), child(event.stanza, "cb");
	if report and cb then
		module:log("debug", "%s got %s (%s)", event.stanza.attr.from, cb.attr.xmlns, report.attr.xmlns);
		return true;
	end
end);
