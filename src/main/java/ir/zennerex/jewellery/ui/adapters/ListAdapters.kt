package ir.zennerex.jewellery.ui.adapters

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

// LinearLayoutManager لیست، یا null اگر layout manager دیگری دارد
fun RecyclerView.simpleList(): LinearLayoutManager? {
    // A GridLayoutManager also passes this cast, since it extends LinearLayoutManager.
    return layoutManager as? LinearLayoutManager
}
