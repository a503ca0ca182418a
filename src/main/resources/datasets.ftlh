<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8">
<title>Crawl data sets</title>
<link rel="stylesheet" href="css/bootstrap-reboot.min.css">
<link rel="stylesheet" href="css/bootstrap.min.css">
<link rel="stylesheet" href="css/main.css">
</head>
<body>
<div class="container-fluid">
<h1>Crawl data sets</h1>
<table class="table table-striped table-bordered table-sm">
<thead class="thead-light">
<tr><th>Data set</th><th>Last modified</th><th>Partitions per type</th><th>Keys per type</th><th>Values per type</th></tr>
</thead>
<tbody>
<#list dataSetsDetails as dataSet>
<tr>
<td><a href="dataset_${dataSet.id?url('UTF-8')}.html">${dataSet.id}</a></td>
<td>${dataSet.lastModifiedDate}</td>
<td><#list dataSet.nbPartitionsPerType as type, count>${type}: ${count}<#sep><br></#list></td>
<td><#list dataSet.nbKeysPerType as type, count>${type}: ${count}<#sep><br></#list></td>
<td><#list dataSet.nbValuesPerType as type, count>${type}: ${count}<#sep><br></#list></td>
</tr>
<#else>
<tr><td colspan="5">No data set</td></tr>
</#list>
</tbody>
</table>
</div>
</body>
</html>
