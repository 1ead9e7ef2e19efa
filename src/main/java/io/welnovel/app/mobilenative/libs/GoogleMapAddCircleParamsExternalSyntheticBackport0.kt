package io.welnovel.app.mobilenative.libs
