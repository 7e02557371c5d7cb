package cn.valnemex.app.ui

// Content type of every entry in the notes list: none
val NotesItemsDefault: (Any?) -> Nothing? = { null }
