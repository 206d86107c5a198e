/*
 * Immutable song record whose fields, including year and rating, are all strings.
 */
package android.radioparadise.com.ui.frag.history

data class HistoryData(val song_id:String,val title:String,val artist:String,val album:String,val year:String,val cover:String,val user_rating:String)
