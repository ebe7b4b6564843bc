// FrmPartAssembly.modify: 复制此组件为新料品组件 makes a new assembly for the part code typed in.
function copyAssembly(code) {
    var partCode = prompt('请输入新组件的料品编号', '');
    if (partCode != null)
        location.href = 'FrmPartAssembly.copyAssembly?' + new URLSearchParams({ copyCode: code, partCode: partCode });
}
