package app.dorvonix.webview

// Glyphs drawn by IconView with Canvas paths.
enum class Icon { PLAY, PAUSE, NEXT, PREV, BACK, CLOSE, PIP, ROTATE, ASPECT, TRACKS, LOCK, UNLOCK, SEEK_BACK, SEEK_FWD, CAST }
