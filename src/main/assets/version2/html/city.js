// 书城各页（推荐、分类、排行、完本）共用：把 app 交来的书列表画成链接，链接是 app 拦截的 book/detail/?id= 形式
function esc(s) {
	return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
}

function bookLinks(host, list, tail) {
	var h = '';
	for (var i = 0; i < list.length; i++) {
		var b = list[i];
		h += '<li><a href="' + host + 'book/detail/?id=' + b.id + (tail || '') + '">' + esc(b.title) + '</a> '
				+ esc(b.author_name) + ' · ' + esc(b.cate_name) + '<br>' + esc(b.intro) + '</li>';
	}
	return '<ul>' + h + '</ul>';
}
