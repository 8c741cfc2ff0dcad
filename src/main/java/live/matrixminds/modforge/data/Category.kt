package live.matrixminds.modforge.data

data class Category(val id: Int, val name: String, val description: String = "")
