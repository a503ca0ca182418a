<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8">
<title>Partition ${partitionDetails.id}</title>
<link rel="stylesheet" href="css/bootstrap-reboot.min.css">
<link rel="stylesheet" href="css/bootstrap.min.css">
<link rel="stylesheet" href="css/main.css">
</head>
<body>
<div class="container-fluid">
<ol class="breadcrumb">
<li class="breadcrumb-item"><a href="datasets.html">Data sets</a></li>
<li class="breadcrumb-item"><a href="dataset_${partitionDetails.dataSetId?url('UTF-8')}.html">${partitionDetails.dataSetId}</a></li>
<li class="breadcrumb-item active">${partitionDetails.id}</li>
</ol>
<h1>Partition ${partitionDetails.id}</h1>
<table class="table table-bordered table-sm w-auto">
<tbody>
<tr><th>Data set</th><td><a href="dataset_${partitionDetails.dataSetId?url('UTF-8')}.html">${partitionDetails.dataSetId}</a></td></tr>
<tr><th>Partition</th><td class="id">${partitionDetails.id}</td></tr>
<tr><th>Type</th><td>${partitionDetails.type.id}</td></tr>
<tr><th>Created</th><td>${partitionDetails.creationDate}</td></tr>
<tr><th>Data checksum</th><td class="checksum">${partitionDetails.dataChecksum}</td></tr>
<#list partitionDetails.metas as name, value>
<tr><th>Meta ${name}</th><td>${value}</td></tr>
</#list>
<tr><th>Keys</th><td>${partitionDetails.nbKeys}</td></tr>
<tr><th>Values</th><td>${partitionDetails.nbValues}</td></tr>
</tbody>
</table>

<h2>Keys</h2>
<table class="table table-striped table-bordered table-sm w-auto">
<thead class="thead-light">
<tr><th>Key</th><th>Values</th></tr>
</thead>
<tbody>
<#-- Key pages are numbered in the keys' sorted order, as nbDataValuesPerKey lists them -->
<#list partitionDetails.nbDataValuesPerKey as key, count>
<tr><td><a href="partition_${partitionDetails.id}_${key?index?c}.html">${key}</a></td><td>${count}</td></tr>
</#list>
</tbody>
</table>
</div>
</body>
</html>
