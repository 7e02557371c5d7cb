package cn.valnemex.app.ui

import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session

/**
 * Resends the title and content unchanged, flipping only the favorite flag.
 */
suspend fun toggleFavoriteNote(n: Api.NoteItem): Api.NoteItem =
    Api.noteUpdate(Session.token, n.id, n.title, n.content, !n.favorite)
