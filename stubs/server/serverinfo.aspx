<?xml version="1.0" encoding="UTF-8"?>
<!-- Stands in for the game's server's server-info page, as a static plist. "Time offset" is the
     server clock minus the device clock, in milliseconds. -->
<plist version="1.0">
<dict>
	<key>Time offset</key>
	<integer>120000</integer>
</dict>
</plist>
