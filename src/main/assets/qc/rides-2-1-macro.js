// RIDES 2.1 field QC macro: runs on one sample (json) and returns the values and traces the QC checks.
var sets = {};
for (var i = 0; i < json.set.length; i++) {
  sets[json.set[i].label] = json.set[i];
}
var median = function (values) {
  var sorted = values.slice().sort(function (a, b) { return a - b; });
  return sorted[Math.floor(sorted.length / 2)];
};
var averaged = function (values, size) {
  var out = [];
  for (var start = 0; start + size <= values.length; start += size) {
    var sum = 0;
    for (var k = start; k < start + size; k++) sum += values[k];
    out.push(sum / size);
  }
  return out;
};
var pam = sets.PAM.data_raw;
var fs = median(pam.slice(0, 20));
var fm = Math.max.apply(null, pam);
var fmPrime = median(pam.slice(pam.length - 20));
var phi2 = (fm - fs) / fm;
var par = json.light_intensity !== undefined ? json.light_intensity : 500;
var p700 = averaged(sets.DIRK_P700.data_raw, 10);
var absorbance = [];
for (var j = 0; j < p700.length; j++) {
  absorbance.push(-Math.log(p700[j] / p700[0]) / Math.LN10);
}
return {
  "Phi2": phi2,
  "NPQt": Math.max(0, 4.88 / (fm / fs - 1) - 1),
  "LEF": phi2 * par * 0.45,
  "SPAD": sets.SPAD.spad[0],
  "Light Intensity (PAR)": par,
  "Fm'": fmPrime,
  "data_raw_PAM": pam,
  "P700_DIRK_averaged_trace": p700,
  "PSI_data_absorbance": absorbance,
  "ECS_averaged_trace": averaged(sets.DIRK_ECS.data_raw, 10)
};
