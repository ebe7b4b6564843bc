// FrmWorkStep: the 排序 link moves the step to the number typed in (url answers {result, message}).
function modifyIt(a, stepCode, url) {
    var it = prompt('请输入新的排序', a.innerText);
    if (it != null && it != a.innerText)
        postJson(url, { stepCode: stepCode, it: it });
}
