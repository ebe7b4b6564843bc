// FrmPartDayTarget (and FrmPartPeriodTarget, which has none of these cells): a row's 目标日均 follows its
// 7天日均 × 日均系数 when either is edited (not while one of them is no number).
document.addEventListener('change', function (e) {
    if (e.target.name != 'DayTarget7_' && e.target.name != 'DayCoefficient_') return;
    var tr = e.target.closest('tr'), target = tr.querySelector('input[name=DayTarget_]');
    var v = tr.querySelector('input[name=DayTarget7_]').value * tr.querySelector('input[name=DayCoefficient_]').value;
    if (target && !isNaN(v)) target.value = Math.round(v * 10000) / 10000;
});
