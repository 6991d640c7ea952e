-- Messages that the system account sends reach the app from its bare JID, system@messaging.example,
-- as the app requires (it compares the sender exactly).
local jid_bare = require "util.jid".bare;

local system = "system@" .. module.host;

module:hook("pre-message/bare", function(event)
	if jid_bare(event.stanza.attr.from) == system then
		event.stanza.attr.from = system;
	end
end, 10);
