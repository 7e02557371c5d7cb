/*
 * Immutable value compared field by field: id, name, title, group.
 */
package cn.valnemex.app.data

data class DoctorInfo(val id: Int, val name: String, val title: String, val group: String)
